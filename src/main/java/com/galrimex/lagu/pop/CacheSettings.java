package com.galrimex.lagu.pop;

final class CacheSettings
{
    private CacheSettings()
    {
    }

    static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Downloads left QUEUED are started again by the screens' cache tasks.
     */
    static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
