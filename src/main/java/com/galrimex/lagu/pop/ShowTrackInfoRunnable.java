/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and stream
 * info, after clearing the pending fetch and removing dialog 3, then opens dialog 2 with scrolling
 * reset.
 */
package com.galrimex.lagu.pop;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio272470 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio272470 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
