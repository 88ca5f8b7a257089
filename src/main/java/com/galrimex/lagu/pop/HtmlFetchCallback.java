package com.galrimex.lagu.pop;

/**
 * Reports a fetched track result back to the owning screen, and keeps the stream URL for failure
 * codes -3 and -1.
 */
final class HtmlFetchCallback implements HtmlFetchTask.Callback {
    final Audio272470 owner;
    final AudioItem item;

    HtmlFetchCallback(Audio272470 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onResult(final TrackResult trackResult) {
        owner.showShoutcastTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                // Only these two codes keep the URL. Every other failure code is ignored.
                owner.lastBad7HtmlUrl = html;
                break;
            default:
                break;
        }
    }
}
