/*
 * A cache keyed by source URI string. Setters update an entry's progress, state, saved flag and
 * target path. createPath derives a file path for a URI, and setListener registers the listener
 * for status changes.
 */
package com.galrimex.lagu.pop;

/**
 * The audio cache: one CacheItem per source URI, with the path of its downloaded file.
 */
public interface AudioCache
{
    void setListener(AudioCacheListener listener);

    CacheItem getItem(String fromUri);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setSaved(String fromUri, boolean saved);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String createPath(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String getCacheDirectory();

    void setTargetPath(String fromUri, String toPath);
}
