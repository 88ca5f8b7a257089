package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();
    boolean saved;
    CacheState state = CacheState.NONE;

    static CacheItem empty() {
        return EMPTY;
    }
}
