package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
interface AudioCacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
