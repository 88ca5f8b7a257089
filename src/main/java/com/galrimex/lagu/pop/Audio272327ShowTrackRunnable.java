/*
 * A Runnable that opens the owner's dialog 2 with only the item's title and description; it
 * removes dialog 3, clears the pending task and item, and blanks artist, album, year and
 * shoutcast.
 */
package com.galrimex.lagu.pop;

final class Audio272327ShowTrackRunnable
        implements Runnable {
    final Audio272327 owner;
    final AudioItem item;

    Audio272327ShowTrackRunnable(final Audio272327 owner,
                                 final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        // Every field is assigned before showDialog(2), so the state is complete when the dialog
        // is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
