package com.galrimex.lagu.pop;

/**
 * Fills the owner's track-info fields from the lookup, then shows dialog 2 in place of dialog 3.
 */
final class Audio272355TrackInfoCallback
         implements TrackInfoCallback {
    final Audio272355 owner;
    final AudioItem item;

    Audio272355TrackInfoCallback(final Audio272355 owner,
                                 final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio272355.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings, so the views never get
        // null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The views are refreshed after every field is set and before the dialog is shown.
        Audio272355.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio272355.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
