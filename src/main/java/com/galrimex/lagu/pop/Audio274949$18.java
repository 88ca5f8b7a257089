package com.galrimex.lagu.pop;

/**
 * Fallback that opens dialog 2 with only the item's title and description, clearing every
 * looked-up field.
 */
final class Audio274949$18 implements Runnable {
    final Audio274949 owner;
    final AudioItem item;

    Audio274949$18(Audio274949 paramAudio274949, AudioItem paramAudioItem) {
        owner = paramAudio274949;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio274949.hideRefreshSpinner(owner);

        // Here refreshTrackInfo runs before the fields are reset and before showingTrackInfo is
        // set.
        Audio274949.refreshTrackInfo(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio274949.setupRecyclerAdapter(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
