/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and accepts it only if it is young enough. EXPAND builds a fuller playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. The static currentPlaylist carries results between these steps, so EXPAND and SAVE act on
 * whatever the last LOAD, EXPAND or setCurrentPlaylist left there. Each step records progress
 * through setStatus, which also persists the status for the static query helpers, and reports its
 * outcome by broadcast; a CANCEL intent is handled at once on the main thread by flagging the
 * loader and expander.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273269_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it is shared by every instance of this service in the process and outlives a
     * destroyed service; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance. Broadcasts copy its name, so each failure path calls
     * setStatus before broadcastError. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; volatile so the main-thread CANCEL and onDestroy paths
     * see the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled; 

    public Audio273269_PlaylistManager()
    {
        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio273269_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader still pending or running is marked cancelled, except while the status is
        // SAVING, when the loader is the one savePlaylist created for writing; an unfinished
        // expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING && 
                loader != null && 
                (loader.isPending() || loader.isRunning())) { 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && 
                (expander.isPending() || expander.isRunning())) { 
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before IntentService queues the intent for the
        // worker, so CANCEL takes effect while an earlier LOAD or EXPAND is still running instead
        // of waiting its turn.
        if(intent != null) {
            String action = intent.getAction();
            if("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;  
                if(loader != null) {  
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) { 
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still passed on and queued here, but onHandleIntent has no branch for
        // its action and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
            // A missing MAX_AGE_MILLISECS extra defaults to one day, 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename ends as ERROR_LOADING; the ERROR broadcast then has no
            // FILENAME extra when filename is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked only after loadPlaylist returns, so a cancel that lands
            // after the file was read still discards the playlist and leaves currentPlaylist
            // unchanged. The expander tested here may be left over from an earlier EXPAND in this
            // instance.
            if(cancelled || 
                 (loader != null && loader.isCancelled()) || 
                    (expander != null && expander.isCancelled())) { 
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if(playlist != null) {
                    currentPlaylist = playlist;
                    sendPlaylistStringResultBroadcast("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_LOADED",
                            "com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                }
            } else {
                // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE for a
                // file older than the maximum age or NOT_FOUND for a missing file, so receivers
                // can tell why.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        } else if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or EXPAND,
            // or a setCurrentPlaylist call. With none, it ends as ERROR_EXPANDING with neither a
            // FILENAME nor a PLAYLIST_ID extra.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;  
            String playlistId = null;
            if(playlist != null) {
                playlistId = playlist.id;
            } else { 
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each resource ID defaults to 0 when its extra is absent. Resources.getStringArray
            // throws Resources.NotFoundException for an ID with no such resource, so callers are
            // expected to supply all four.
            int audioFilesResoureId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test, so save can be true without a
            // filename; savePlaylist then ends as ERROR_SAVING.
            boolean save = (! "".equals(filename)) && intent.getBooleanExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String[] audioFilesArray = null;
            String[] titlesArray = null;
            String[] descriptionsArray = null;
            String[] trackTypesArray = null;

            Playlist expandedPlaylist = null;
            if(cancelled) { 
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);  
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) { 
                    // The expander starts from the current playlist's id and title and copies its
                    // description, author, genre and artwork URL. It then adds tracks built from
                    // the four arrays, and build() produces the new playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if(expander != null) { 
                        audioFilesArray = resources.getStringArray(audioFilesResoureId);
                        titlesArray = resources.getStringArray(titlesResourceId);
                        descriptionsArray = resources.getStringArray(descriptionsResourceId);
                        trackTypesArray = resources.getStringArray(trackTypesResourceId);
                        Playlist.PlaylistExpander playlistStub = expander; 
                        playlistStub.description = playlist.description;
                        playlistStub.author = playlist.author;
                        playlistStub.genre = playlist.genre;
                        playlistStub.artworkUrl = playlist.artworkUrl;

                        expandedPlaylist = playlistStub.addTracks(audioFilesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // The cancelled state is tested before the result, so a CANCEL arriving during build()
            // discards a finished playlist and currentPlaylist keeps its old value.
            if(expander != null && 
                 expander.isCancelled()) 
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                currentPlaylist = expandedPlaylist;
                sendPlaylistStringResultBroadcast("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                        "com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                // When a save follows, savePlaylist moves the status on to SAVING and then SAVED
                // or ERROR_SAVING, so the persisted status no longer reads EXPANDED.
                if(save) { 
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes currentPlaylist; with no current playlist or no filename, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
     * and leaves a status saying why, except for a cancelled load, which sets no status so that
     * the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before load() runs, so time spent loading does not count
                // toward it.
                long systemTimeAtStart = System.currentTimeMillis();

                loader.load(this, filename);  
                if(loader.isCancelled() || 
                        loader.hasFailed()) {  
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // With the default one-day maximum, a file last modified 30 hours before the start
                // gives an age of 108,000,000 ms, above 86,400,000, so the status becomes STALE
                // and null is returned. A lastModified later than the start gives a negative age
                // and is also STALE.
                long age = systemTimeAtStart - loader.lastModified;  
                // a non-positive maximum age accepts a saved playlist of any age
                if(maxAgeMillis > 0 && 
                        ((age < 0) || 
                        (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first to report NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } 

    /**
     * Checks its inputs, wraps the playlist in a new loader and writes through loader.save. It
     * sends PLAYLIST_SAVED with the filename on success, or an ERROR broadcast with the filename
     * on failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces this.loader, and onDestroy does not cancel it while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            // keeps the IOException handler valid for the checked-exception rules
            if (false) {
                throw (IOException) null;
            }
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistStringResultBroadcast("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
    }

    /**
     * These helpers read the persisted status through any ContextWrapper rather than a service
     * instance, so they reflect the last status stored by this class, even after the service was
     * destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) { 
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) { 
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { 
        return currentPlaylist;
    }

    /**
     * Each change updates the field and writes the name with commit(), which writes synchronously,
     * so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) { 
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.galrimex.lagu.pop.Audio273269.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) { 
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.galrimex.lagu.pop.Audio273269.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            if(sharedPrefs.contains("STATUS")) { 
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sends one broadcast with the given action, the default category and a single string extra.
     */
    private void sendPlaylistStringResultBroadcast(String broadcastAction, String extraName, String value) { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraName, value);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Every ERROR broadcast carries the current status name, which tells receivers which step
     * failed or was cancelled; FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name()); 
        if(filename != null) {
            broadcastIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
