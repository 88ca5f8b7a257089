package com.galrimex.lagu.pop;

import android.os.Parcel;
import android.os.Parcelable;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap();
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { }
    @Override public void setListener(AudioCacheListener listener) { }
    @Override public CacheItem getItem(String fromUri) { return CacheItem.empty(); }
    @Override public void setProgress(String fromUri, int progress) { }
    @Override public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) { }
    @Override public void setStatus(String fromUri, CacheItem.CacheState status) { }
    @Override public void setSaved(String fromUri, boolean saved) { }
    @Override public boolean contains(String fromUri) { return false; }
    @Override public boolean isCached(String fromUri) { return false; }
    @Override public CacheItem.CacheState getStatus(String fromUri) { return CacheItem.CacheState.NONE; }
    @Override public String createPath(String fromUri) { return ""; }
    @Override public String getFilePath(String fromUri) { return ""; }
    @Override public String getTempPath(String fromUri) { return ""; }
    @Override public String getCacheDirectory() { return ""; }
    @Override public void setTargetPath(String fromUri, String toPath) { }
}
