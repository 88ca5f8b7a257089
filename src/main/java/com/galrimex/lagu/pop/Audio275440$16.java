package com.galrimex.lagu.pop;

/**
 * Callback for an HTML fetch of one item's track info. Only status codes -3 and -1 keep the
 * URL whose status page failed on the owner. Every other failure code is ignored.
 */
final class Audio275440$16 implements com.galrimex.lagu.pop.HtmlFetchTask.Callback {
    private final AudioItem item;

    final Audio275440 this$0;

    Audio275440$16(final Audio275440 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public void onError(final String htm, final int status) {
        switch (status) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = htm;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResult(final TrackResult result) {
        // The result is shown for the item captured when the fetch was started, not for whatever
        // item is current now.
        this.this$0.showTrackInfo(this.item, result);
    }
}
