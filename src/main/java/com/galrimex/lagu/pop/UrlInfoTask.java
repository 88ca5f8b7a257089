package com.galrimex.lagu.pop;


/** Temporary declaration (signature only) until the real class joins from another branch. */
final class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    UrlInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return null;
    }
}
