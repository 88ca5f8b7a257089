/*
 * Runnable that closes dialog 3 and clears the pending track-info task and item. It then shows
 * dialog 2 for one captured AudioItem with only its title and description, setting the artist,
 * album, year and shoutcast fields to empty strings.
 */
package com.galrimex.lagu.pop;

final class Audio274917$18 implements Runnable {
    final Audio274917 this$0;
    final AudioItem val$audioItem;
    
    Audio274917$18(final Audio274917 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
