/*
 * Passes a successful HTML fetch for one captured AudioItem to Audio274917's showTrackInfo. On
 * error it stores the returned HTML in lastBadHtml only for codes -1 and -3 and ignores every
 * other code.
 */
package com.galrimex.lagu.pop;

final class Audio274917$16 implements HtmlFetchTask.Callback {
    final Audio274917 this$0;
    final AudioItem val$audioItem;
    
    Audio274917$16(final Audio274917 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        this.this$0.showTrackInfo(this.val$audioItem, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
