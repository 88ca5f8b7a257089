package com.galrimex.lagu.pop;

import android.os.AsyncTask;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean result);
    }

    DeleteFileTask(DeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
