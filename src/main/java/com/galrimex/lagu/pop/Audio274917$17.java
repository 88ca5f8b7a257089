/*
 * Receives track info for one captured AudioItem, closes dialog 3 and clears the pending
 * track-info task and item. It then fills Audio274917's track-info fields and shows dialog 2.
 */
package com.galrimex.lagu.pop;

final class Audio274917$17 implements TrackInfoCallback
{
    final Audio274917 this$0;
    final AudioItem val$item;

    Audio274917$17(final Audio274917 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$item = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year, so only the
        // item's own title and description are shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
