/*
 * Shows the track-info dialog for one item without looked-up details: it closes dialog 3, drops
 * the pending lookup, takes the title and description from the item, blanks artist, album, year
 * and shoutcast, and opens dialog 2.
 */
package com.galrimex.lagu.pop;

final class Audio274938$18 implements Runnable {
    final Audio274938 owner;
    final AudioItem item;

    Audio274938$18(Audio274938 paramAudio274938, AudioItem paramAudioItem) {
        owner = paramAudio274938;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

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
