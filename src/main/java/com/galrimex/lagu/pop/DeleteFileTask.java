package com.galrimex.lagu.pop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; the callback gets true only if every file was deleted.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
