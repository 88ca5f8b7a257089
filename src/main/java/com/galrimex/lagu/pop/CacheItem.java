package com.galrimex.lagu.pop;

/**
 * One entry of the audio cache. saved means the file was downloaded completely; progress is the
 * playback position to resume from.
 */
public final class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean saved;
    CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    static CacheItem empty()
    {
        return EMPTY;
    }
}
