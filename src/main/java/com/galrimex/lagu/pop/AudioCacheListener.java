/*
 * Receives the new state of the entry for fromUri.
 */
package com.galrimex.lagu.pop;

public interface AudioCacheListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
