package com.galrimex.lagu.pop;

/**
 * The figures of a live stream's status page; streamStatus != 0 means online.
 */
final class TrackResult {
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(final int current, final int status, final int peak, final int max, final int unique,
            final int bitrate, final String songTitle) {
        this.currentListeners = current;
        this.streamStatus = status;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    String getSongTitle() {
        return songTitle;
    }

    /** The one shared "nothing known" result; callers compare with it by reference. */
    static TrackResult empty() {
        return EMPTY;
    }
}
