/*
 * Takes fetched track info and fills the owner's track-info fields, then opens dialog 2 after
 * removing dialog 3 and clearing the pending fetch. Artist, album and year come from the info, or
 * are blank when it is null; title and description always come from the item.
 */
package com.galrimex.lagu.pop;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio272470 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio272470 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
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
