/*
 * Fills the owner's track info fields from one item's title and description alone, clears the
 * pending lookup, and shows dialog 2 scrolled to the top. As a Runnable it takes no result, so
 * artist, album and year are always empty.
 */
package com.galrimex.lagu.pop;

final class Audio275440$18 implements java.lang.Runnable {
    private final AudioItem item;

    final Audio275440 this$0;

    Audio275440$18(final Audio275440 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public void run() {
        // Same order as the track info callback, without the looked-up artist, album and year.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
