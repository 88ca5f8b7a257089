package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class TrackResult {
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");
    final int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    TrackResult(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
        this.currentListeners = current;
        this.streamStatus = status;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
