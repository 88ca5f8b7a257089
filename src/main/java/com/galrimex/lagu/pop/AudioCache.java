package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
interface AudioCache {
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
