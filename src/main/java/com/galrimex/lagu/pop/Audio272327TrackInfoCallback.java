package com.galrimex.lagu.pop;

/**
 * Fills the owner's track-info fields from the lookup, then shows dialog 2 in place of dialog 3.
 */
final class Audio272327TrackInfoCallback
         implements TrackInfoCallback {
    final Audio272327 owner;
    final AudioItem item;

    Audio272327TrackInfoCallback(final Audio272327 owner,
                                 final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio272327.clearTrackInfo(owner);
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
        Audio272327.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio272327.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
