package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class HtmlFetchTask extends TrackInfoTask<String, TrackResult> {
    interface Callback {
        void onResult(TrackResult result);

        void onError(String url, int code);
    }

    HtmlFetchTask(Callback callback) {
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        return null;
    }
}
