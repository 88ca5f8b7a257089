package com.galrimex.lagu.pop;

/**
 * Receives the tags of a track on the main thread; info is null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
