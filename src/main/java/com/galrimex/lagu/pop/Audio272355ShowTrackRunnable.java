package com.galrimex.lagu.pop;

/**
 * Shows dialog 2 with only the item's title and description, leaving artist, album and year empty.
 */
final class Audio272355ShowTrackRunnable
        implements Runnable {
    final Audio272355 owner;
    final AudioItem item;

    Audio272355ShowTrackRunnable(final Audio272355 owner,
                                 final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio272355.clearTrackInfo(owner);
        // The dialog is prepared before the fields are set here, while the callback prepares it
        // only after refreshing.
        Audio272355.prepareTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio272355.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
