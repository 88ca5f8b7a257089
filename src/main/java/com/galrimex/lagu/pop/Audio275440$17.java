/*
 * Receives the looked-up info for one item. It closes dialog 3, clears the owner's pending lookup,
 * fills the owner's track info fields from the item and the result, resets the scroll position to
 * the top and shows dialog 2. A null result leaves artist, album and year empty.
 */
package com.galrimex.lagu.pop;

final class Audio275440$17 implements com.galrimex.lagu.pop.TrackInfoCallback {
    private final AudioItem item;

    final Audio275440 this$0;

    Audio275440$17(final Audio275440 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
