/*
 * Runs an Android service that holds a per-URI audio cache table, hands it to bound clients, and
 * turns start commands into download, delete, load and save work. Requests arrive as intents in
 * onStartCommand or as direct calls through the binder from onBind, and most AudioCache methods
 * pass straight to the current table, returning empty defaults when it is null. Long work is
 * started with startService on AudioCacheSaver, AudioCacheLoader and FileDownloader. Their results
 * come back as broadcasts caught by three inner receivers registered in onCreate, which update the
 * table and re-broadcast under this service's own actions. Switching files in selectFile saves the
 * current table first and loads the new one after the save result arrives, tracked through
 * pendingSaveName, pendingLoadName and nextFileName.
 */
package com.galrimex.lagu.pop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Actions that onStartCommand compares against; START and SET_ITEM are accepted but lead to no
     * further work.
     */
    private static final String ACTION_START = "com.galrimex.lagu.pop.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.galrimex.lagu.pop.AudioCache.action.DELETE";
    private static final String ACTION_LOAD_CACHE = "com.galrimex.lagu.pop.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.galrimex.lagu.pop.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.galrimex.lagu.pop.AudioCache.action.SET_ITEM";
    /**
     * Result actions sent by the loader, saver and downloader services; each group of three or
     * four is heard by one inner receiver registered in onCreate.
     */
    private static final String BROADCAST_AUDIO_CACHE_LOADER_LOADED = "com.galrimex.lagu.pop.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_AUDIO_CACHE_LOADER_CANCELLED = "com.galrimex.lagu.pop.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_AUDIO_CACHE_LOADER_ERROR = "com.galrimex.lagu.pop.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_AUDIO_CACHE_SAVER_SAVED = "com.galrimex.lagu.pop.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_AUDIO_CACHE_SAVER_CANCELLED = "com.galrimex.lagu.pop.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_AUDIO_CACHE_SAVER_ERROR = "com.galrimex.lagu.pop.AudioCacheSaver.broadcast.ERROR";
    private static final String BROADCAST_FILE_DOWNLOADED = "com.galrimex.lagu.pop.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_FILE_DOWNLOADING = "com.galrimex.lagu.pop.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_FILE_DOWNLOADER_CANCELLED = "com.galrimex.lagu.pop.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_FILE_DOWNLOADER_ERROR = "com.galrimex.lagu.pop.FileDownloader.broadcast.ERROR";
    /**
     * Sent to FileDownloader by cancelDownload to stop the single transfer named by
     * EXTRA_FROM_URI.
     */
    private static final String ACTION_DOWNLOAD_CANCEL = "com.galrimex.lagu.pop.FileDownloader.action.CANCEL";

    /**
     * The current table. It is swapped for a new object when a load finishes and set to null in
     * onDestroy, which is why every delegating method checks it first.
     */
    private AudioCache cache;
    private final Handler handler = new Handler();

    private FileDownloaderReceiver foregroundReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * loadedName is the file the current table came from, empty until a load completes, and
     * onDestroy saves back to it. The pending names hold the file of the load or save in flight;
     * receivers ignore results for any other name, and a request for a name already pending is not
     * restarted.
     */
    private String loadedName = "", pendingLoadName, pendingSaveName;
    /**
     * File that selectFile wants loaded once the running save ends; empty means no switch is
     * waiting.
     */
    private String nextFileName = "";
    /**
     * Set true when a loader or saver is started and false when any of its result broadcasts for
     * the pending name arrives.
     */
    private boolean loading, saving;

    public AudioCacheService()
    {
        super();
        // A table exists from construction, so getters and downloads work before any stored table
        // has been loaded.
        cache = new AudioCacheMap();
    }

    /**
     * Single client callback; status changes are broadcast first and then passed to it.
     */
    private AudioCacheListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // Actions matching none of the branches fall through to the return and are ignored.
        if (action.equals(ACTION_START))
        {
            // starting the service is all this action does
        } else if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Save and load fall back to the same default name, so an unnamed save can be read
            // back by an unnamed load.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.galrimex.lagu.pop_cache.dat";
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                fileName = "com.galrimex.lagu.pop_cache.dat";
            loadCache(fileName);
        } else if (!action.equals(ACTION_SET_ITEM))
        {
            if (action.equals(ACTION_DOWNLOAD))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Defaults to false, so a cached entry whose file still exists is reported instead
                // of fetched again.
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                download(uri, overwrite, autoplay);
            }
            else if (action.equals(ACTION_DELETE))
            {
                // For DELETE the URI extra is the table key, which deleteCachedFile takes as its
                // name.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                deleteCachedFile(uri);
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless start intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a binder wrapping this instance and call the AudioCache methods on the
        // service itself.
        return new ServiceBinder<AudioCache>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Replaces a missing table or the shared EMPTY table with a fresh one before a listener is
        // attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Bridges table status changes into a STATUS_CHANGE broadcast and the client listener; a
        // loaded table is a new object, so the loader receiver attaches an equal listener again.
        cache.setListener(new AudioCacheListener()
        {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheState status)
            {
                broadcastStatus(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });
        // The null checks keep each receiver from being registered twice; onDestroy unregisters
        // each one and sets it back to null.
        if (foregroundReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_FILE_DOWNLOADED);
            filter.addAction(BROADCAST_FILE_DOWNLOADING);
            filter.addAction(BROADCAST_FILE_DOWNLOADER_CANCELLED);
            filter.addAction(BROADCAST_FILE_DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            foregroundReceiver = new FileDownloaderReceiver();
            if (foregroundReceiver != null)
            {
                registerReceiver(foregroundReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_CACHE_SAVER_SAVED);
            filter.addAction(BROADCAST_AUDIO_CACHE_SAVER_CANCELLED);
            filter.addAction(BROADCAST_AUDIO_CACHE_SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also clears the save state, so a new service
                // starts with no save pending.
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_CACHE_LOADER_LOADED);
            filter.addAction(BROADCAST_AUDIO_CACHE_LOADER_CANCELLED);
            filter.addAction(BROADCAST_AUDIO_CACHE_LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                // Likewise clears the load state, so the first loadCache call is never skipped as
                // a duplicate.
                pendingLoadName = "";
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (foregroundReceiver != null)
        {
            unregisterReceiver(foregroundReceiver);
            foregroundReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // pendingSaveName was just reset, so this save is never skipped as a duplicate; it returns
        // at once if nothing was loaded. The receivers are already gone, so its result is not
        // handled here.
        saveCache(loadedName);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Passes the table as a parcelable extra, together with the target name, to AudioCacheSaver
     * and records that name as pending. A second call for the pending name does nothing. A
     * different name replaces it, and later results for the old name are then ignored.
     */
    private void saveCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cache == null)
        {
            return;
        }

        if (!fileName.equals(pendingSaveName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs the table to be an AudioCacheMap, which holds for the tables set up
            // in the constructor, onCreate and the loader receiver.
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            pendingSaveName = fileName;
            startService(intent);
        }
    }

    /**
     * Takes the saver's outcome for the pending name, re-broadcasts it, clears the save state, and
     * then starts any load queued by selectFile. Saved, cancelled and error all go on to that
     * load, so a failed save does not stop a switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_AUDIO_CACHE_SAVER_SAVED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    broadcastCacheSaved(fileName);
                    saving = false;
                    pendingSaveName = "";
                    // Example: with "a" loaded, selectFile("b") sets nextFileName to "b" and saves
                    // "a"; when SAVED for "a" arrives here, loadCache("b") starts and the queue is
                    // cleared.
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if (BROADCAST_AUDIO_CACHE_SAVER_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if (BROADCAST_AUDIO_CACHE_SAVER_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    // The error broadcast carries no file name, so listeners learn only that some
                    // save or load failed.
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public final void setListener(AudioCacheListener listener)
    {
        // Only one client listener is kept; a later call replaces it, and null stops forwarding.
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        // With no table, the lookups return an empty item, false, or NONE instead of failing.
        if (cache != null)
        {
            return cache.getItem(fromUri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        // With no table, the setters do nothing.
        if (cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setSaved(String fromUri, boolean saved)
    {
        if (cache != null)
        {
            cache.setSaved(fromUri, saved);
        }
    }

    /**
     * Error broadcast with an empty EXTRA_FILE, used when no URI or message is known.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatus(String fromUri, CacheItem.CacheState status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back with valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both load and save cancels, so only the file name tells listeners which operation
     * ended.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean contains(String fromUri)
    {
        if (cache != null)
        {
            return cache.contains(fromUri);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        if (cache != null)
        {
            return cache.isCached(fromUri);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri)
    {
        if (cache != null)
        {
            return cache.getStatus(fromUri);
        }
        else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Turns the downloader's progress into table state and re-broadcasts it. Each event is applied
     * only when its URI is a non-empty key already in the current table, so results for entries
     * not in the loaded table are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_FILE_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The target path is passed through from the downloader's broadcast, not read
                    // from the table.
                    broadcastDownloading(fromUri, filePath);
                }
            }

            if (BROADCAST_FILE_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The saved flag is set before the status, so the entry is already marked
                    // saved when it becomes DOWNLOADED.
                    cache.setSaved(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay passes from download() to the downloader and back, so the final
                    // broadcast tells the player whether to start.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, filePath, autoplay);
                }
            } else if (BROADCAST_FILE_DOWNLOADER_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    // A cancel only changes the status; no separate broadcast is sent from here.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if (BROADCAST_FILE_DOWNLOADER_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's message is forwarded when it is present and non-empty;
                    // otherwise the generic error goes out.
                    if (error_message != null && error_message.length() > 0)
                    {
                        broadcastError(error_message);
                    } else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * On LOADED for the pending name, the table carried in the broadcast replaces the current one
     * wholesale, loadedName moves to it, and the status bridge is attached again. Cancel and error
     * leave the current table and loadedName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_AUDIO_CACHE_LOADER_LOADED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadName))
                {
                    loadedName = fileName;
                    // The previous table is dropped here without saving; selectFile saves it
                    // before asking for the load.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // A queued switch is satisfied by this load, so it is cleared and not loaded a
                    // second time.
                    if (fileName.equals(nextFileName))
                        nextFileName = "";
                    cache.setListener(new AudioCacheListener()
                    {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.CacheState status)
                        {
                            broadcastStatus(fileName, status);
                            if (listener != null)
                                listener.onStatusChanged(fileName, status);
                        }
                    });
                    broadcastCacheLoaded(fileName);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if (BROADCAST_AUDIO_CACHE_LOADER_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadName))
                {
                    broadcastCancelled(fileName);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if (BROADCAST_AUDIO_CACHE_LOADER_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadName))
                {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it as pending; a call for the name already
     * pending does nothing, and with no table nothing loads.
     */
    final void loadCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cache == null)
        {
            return;
        }

        if (!fileName.equals(pendingLoadName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            pendingLoadName = fileName;
            startService(intent);
            // Clears the queue when this is the queued file, so the saver receiver does not start
            // it again.
            if (fileName.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * Actions this service broadcasts to the rest of the app, each carrying the extras below.
     */
    static final String BROADCAST_AUDIO_CACHE_LOADED = "com.galrimex.lagu.pop.AudioCache.broadcast.LOADED";
    static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.galrimex.lagu.pop.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_AUDIO_CACHE_SAVED = "com.galrimex.lagu.pop.AudioCache.broadcast.SAVED";
    static final String BROADCAST_AUDIO_CACHE_ERROR = "com.galrimex.lagu.pop.AudioCache.broadcast.ERROR";
    static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.galrimex.lagu.pop.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_AUDIO_CACHE_DELETED = "com.galrimex.lagu.pop.AudioCache.broadcast.DELETED";
    static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by intents sent to and received from this service and its helper services.
     */
    static final String EXTRA_FILENAME = "com.galrimex.lagu.pop.extra.FILENAME";
    static final String EXTRA_FILE = "com.galrimex.lagu.pop.extra.FILE";
    static final String EXTRA_STATUS = "com.galrimex.lagu.pop.extra.STATUS";
    static final String EXTRA_ERROR_MESSAGE = "com.galrimex.lagu.pop.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.galrimex.lagu.pop.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.galrimex.lagu.pop.extra.TO_PATH";
    static final String EXTRA_AUTOPLAY = "com.galrimex.lagu.pop.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.galrimex.lagu.pop.extra.OVERWRITE";
    static final String EXTRA_ACCEPT_HEADER = "com.galrimex.lagu.pop.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrimex.lagu.pop.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE = "com.galrimex.lagu.pop.extra.AUDIO_CACHE";

    void broadcastCacheLoaded(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    void broadcastCacheSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Switches the active table file. With nothing loaded it loads at once; for another name it
     * queues the name and saves the current file, and the saver receiver then loads it; for the
     * loaded name it only clears the queue. If a save of loadedName is already pending, saveCache
     * does nothing and the queued name waits for that save's result.
     */
    public final void selectFile(String fileName)
    {
        if (fileName.length() <= 0)
        {
            return;
        }

        if (loadedName == null || loadedName.length() == 0)
        {
            loadCache(fileName);
        } else if (!fileName.equals(loadedName))
        {
            // save the current cache first; the selected one is loaded once saving has finished
            nextFileName = fileName;
            saveCache(loadedName);
        } else
        {
            // Choosing the loaded file again drops an earlier queued switch, so that file is not
            // loaded after the save.
            nextFileName = "";
        }
    }

    @Override
    public final String createPath(String fromUri)
    {
        // The path getters return an empty string when there is no table.
        if (cache != null)
            return cache.createPath(fromUri);
        return "";
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getTempPath(String fromUri)
    {
        if (cache != null)
            return cache.getTempPath(fromUri);
        return "";
    }

    @Override
    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }

    @Override
    public final void setTargetPath(String fromUri, String toPath)
    {
        if (cache != null)
            cache.setTargetPath(fromUri, toPath);
    }

    /**
     * The parameter named fileName carries the downloaded file's target path, sent as
     * EXTRA_TO_PATH.
     */
    void broadcastDownloaded(String fileUri, String fileName, boolean autoplay)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, fileName);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the downloader's error text under EXTRA_FILE, the key the no-argument form leaves
     * empty; the private two-argument form uses EXTRA_ERROR_MESSAGE instead.
     */
    void broadcastError(String errMsg)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, errMsg);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by download() in place of a transfer when the file is already on disk.
     */
    void broadcastAlreadyCached(String fileUri, String filePath, boolean autoplay)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * A cancel is sent only for an entry whose status is DOWNLOADING; entries in any other state
     * are left alone. The outcome comes back as the downloader's CANCELLED broadcast, which sets
     * the entry to CANCELLED.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING)
        {
            // An explicit intent aimed at FileDownloader, with the cancel action and the URI as
            // its key.
            Intent cancelIntent = new Intent(ACTION_DOWNLOAD_CANCEL, null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true once the entry qualifies (table present, name non-empty, caching enabled, entry
     * cached), before any file is deleted; the outcome comes later as DELETED or an error
     * broadcast. If the file is already gone, the entry is reset at once with no broadcast, and an
     * empty path changes nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String fileName)
    {
        boolean retVal = true;
        if (cache != null && fileName != null && fileName.length() > 0 && CacheSettings.isCacheEnabled() && cache.isCached(fileName))
        {
            final String filePath = cache.getFilePath(fileName);
            if (filePath != null && filePath.length() > 0)
            {
                File file = new File(filePath);
                if (file.exists())
                {
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result)
                            {
                                // The task ends asynchronously, so the table may already have been
                                // cleared by onDestroy.
                                if (cache != null)
                                {
                                    cache.setSaved(fileName, false);
                                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(fileName, filePath);
                            } else
                            {
                                // The message is built from a string resource that takes the path
                                // as its argument.
                                broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else
                {
                    // A missing file only needs the entry reset, so this happens right away with
                    // no broadcast.
                    cache.setSaved(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                }
            }
        } else
        {
            retVal = false;
        }
        return retVal;
    }

    private void broadcastError(String fileUri, String errMsg)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        broadcastIntent.putExtra(EXTRA_FILE, fileUri);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDeleted(String fileUri, String filePath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_AUDIO_CACHE_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false with no table, an empty URI, or caching switched off. A cached entry whose
     * file exists is set to READY and reported, unless overwrite is set; otherwise the entry is
     * queued and FileDownloader is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay)
    {
        boolean retVal = true;
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (!overwrite && cache.isCached(fromUri))
        {
            String filePath = cache.getFilePath(fromUri);
            File file = new File(filePath);
            // An entry marked cached whose file has vanished falls through to a fresh download.
            if (file.exists())
            {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, filePath, autoPlay);
                return retVal;
            }
        }
        if (CacheSettings.isCacheEnabled())
        {
            // QUEUED is set before the downloader starts; DOWNLOADING arrives later through the
            // downloader's broadcast.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            File dirFile = new File(cache.getCacheDirectory());
            // Creates the cache directory and any missing parents so the downloader can write into
            // it.
            dirFile.mkdirs();
            String toPath = cache.createPath(fromUri);
            cache.setTargetPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            // TO_PATH is read back from the entry after setTargetPath stored the newly created
            // path.
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The downloader always gets false here; the caller's overwrite flag only decides
            // whether the cached-file check above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);
            String[] mimeTypes = {"text/html"};
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList(mimeTypes)));
            startService(intent);
        } else
        {
            retVal = false;
        }
        return retVal;
    }
}
