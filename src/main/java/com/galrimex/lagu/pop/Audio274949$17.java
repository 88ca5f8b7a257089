/*
 * Fills the owner's track-info fields for one item from a looked-up TrackInfo, then opens dialog 2
 * to show them. The title and description always come from the item, and the shoutcast field is
 * always cleared.
 */
package com.galrimex.lagu.pop;

final class Audio274949$17 implements TrackInfoCallback {
    final Audio274949 owner;
    final AudioItem item;

    Audio274949$17(Audio274949 paramAudio274949, AudioItem paramAudioItem) {
        owner = paramAudio274949;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is dismissed and the lookup cleared before any fields change, so the progress
        // state ends whether or not info came back.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;

        // A null TrackInfo sets artist, album and year to empty strings, so no value from an
        // earlier item is left behind.
        if (paramTrackInfo != null) {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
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
