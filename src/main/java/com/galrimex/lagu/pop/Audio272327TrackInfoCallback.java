/*
 * A callback that shows fetched track info in the owner's dialog 2. It removes dialog 3 and clears
 * the pending task and item. It takes title and description from the item and artist, album and
 * year from the result, then resets scroll and sets showingTrackInfo before showDialog.
 */
package com.galrimex.lagu.pop;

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
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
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

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
