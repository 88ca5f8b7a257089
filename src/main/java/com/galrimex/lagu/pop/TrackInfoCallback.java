package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
