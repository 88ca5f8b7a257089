package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class CacheSettings {
    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
