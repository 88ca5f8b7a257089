/*
 * Looks up a track's tags on AsyncTask's background thread with a fresh MediaMetadataRetriever. It
 * then hands the TrackInfo, or null when the source could not be read, to the callback on the main
 * thread.
 */
package com.galrimex.lagu.pop;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (http or https) or a local path.
 */
final class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    UrlInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(final String... urls) {
        // Only the first argument is used, so execute must be given at least one URL or path.
        final String url = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // HTTP(S) sources use the header-map overload with an empty map; anything else is read
            // as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            // The retriever is freed on every path, and an IOException from release is ignored so
            // it cannot replace the result.
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
        }
    }

    @Override protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
