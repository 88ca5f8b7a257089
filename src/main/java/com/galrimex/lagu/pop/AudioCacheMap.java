/*
 * Implements AudioCache over a HashMap keyed by source URI. Setters create entries on demand
 * through entry(), while getters return CacheItem.empty() for unknown URIs without adding them.
 * setStatus notifies the listener only when the state actually changes. The map round-trips
 * through JSON (toJson/fromJson) and through a Parcel, and both write the same five fields per
 * item. The listener is not written by either.
 */
package com.galrimex.lagu.pop;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: CacheItems keyed by source URI, their files under the cache directory. Its
 * methods are synchronized because the screens' cache tasks use it from a background thread.
 */
public final class AudioCacheMap implements AudioCache, Parcelable
{
    /** Shared read-only empty map; its setters change nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Entries are only ever added; nothing in this class removes one.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * While null, state changes notify no one.
     */
    private AudioCacheListener listener;

    public AudioCacheMap()
    {
    }

    @Override
    public synchronized void setListener(AudioCacheListener listener)
    {
        this.listener = listener;
    }

    /**
     * Callers hold the lock, or work on a new map that no other thread can see yet. For EMPTY a
     * fresh item is returned but not stored, so every write to EMPTY is discarded.
     */
    private CacheItem entry(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            if (this != EMPTY)
                items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress)
    {
        entry(fromUri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        // Progress is stored first, so a listener called from setStatus already sees the new
        // progress through getItem; the lock is reentrant.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status)
    {
        CacheItem item = entry(fromUri);
        // Setting the same state again sends no notification. The listener runs on the caller's
        // thread while this map's lock is held.
        if (item.state != status)
        {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setSaved(String fromUri, boolean saved)
    {
        entry(fromUri).saved = saved;
    }

    @Override
    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri)
    {
        return getItem(fromUri).saved;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri)
    {
        return getItem(fromUri).state;
    }

    /**
     * The cache directory plus the MD5 of the URI and the URI's file extension.
     */
    @Override
    public String createPath(String fromUri)
    {
        StringBuilder name = new StringBuilder();
        try
        {
            // Each of the 16 digest bytes becomes two lowercase hex digits, for example byte 0x0a
            // becomes "0a", which gives a 32-character name.
            for (byte b : MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8")))
                name.append(String.format("%02x", b));
        } catch (Exception e)
        {
            // Used only if MD5 or UTF-8 is unavailable.
            name.append(Integer.toHexString(fromUri.hashCode()));
        }
        // A URI ending in song.mp3 gives "mp3", so the name becomes the 32 hex digits plus ".mp3";
        // a URI with no extension gets no suffix.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0)
            name.append('.').append(extension);
        return getCacheDirectory() + "/" + name;
    }

    @Override
    public synchronized String getFilePath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getTempPath(String fromUri)
    {
        // The temporary download sits beside the target file and has the same path plus ".part".
        return getFilePath(fromUri) + ".part";
    }

    @Override
    public String getCacheDirectory()
    {
        Context context = AndromoApplication.getAppContext();
        // getExternalFilesDir returns null when external storage is unavailable, so internal files
        // are used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null)
            dir = context.getFilesDir();
        return new File(dir, "audio_cache").getPath();
    }

    @Override
    public synchronized void setTargetPath(String fromUri, String toPath)
    {
        entry(fromUri).path = toPath;
    }

    /**
     * A download that was running is stored as QUEUED, so that it is started again.
     */
    synchronized JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            // Only the written copy is changed; the live item stays DOWNLOADING.
            CacheItem.CacheState state = item.state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : item.state;
            array.put(new JSONObject().put("uri", e.getKey()).put("path", item.path).put("saved", item.saved)
                    .put("state", state.name()).put("progress", item.progress));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap();
        // A URI that appears twice reuses the same entry through entry(), so its later fields
        // overwrite the earlier ones.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.entry(o.getString("uri"));
            item.path = o.getString("path");
            item.saved = o.getBoolean("saved");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // The count comes first, then uri, path, saved, state name and progress for each item;
        // createFromParcel reads them back in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.saved ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            // Reads one item per iteration, counting down from the written size.
            for (int n = source.readInt(); n > 0; n--)
            {
                CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.saved = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
