package com.galrimex.lagu.pop;

/**
 * Receives the fetch result for one item and passes successful results on to the owning
 * Audio272327.
 */
final class Audio272327MetadataCallback
        implements HtmlFetchTask.Callback {
    final Audio272327 owner;
    final AudioItem item;

    Audio272327MetadataCallback(final Audio272327 owner,
                                final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    /**
     * Only codes -3 and -1 keep the URL whose status page failed in lastBadHtml; all other codes are ignored.
     */
    @Override
    public final void onError(final String html,
                              final int type) {
        // Keep the URL for error codes -3 and -1
        switch (type) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
