/*
 * Handles playlist requests as an IntentService: LOAD reads a saved playlist file and accepts it
 * only if it is recent enough, EXPAND builds a playlist from the current one plus tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Intents run one at a
 * time on the worker thread, but CANCEL acts at once in onStartCommand. Each step records a
 * PlaylistStatus in a field and in shared preferences, where the static getters read it. The last
 * loaded or expanded playlist stays in a static field, and outcomes go out as broadcasts.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio274938_PlaylistManager extends IntentService {

    /**
     * Shared with callers through the static accessors. A successful LOAD or EXPAND replaces it,
     * setCurrentPlaylist can set it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL sets this, every later LOAD or EXPAND handled by this instance also ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current job's loader and expander so onStartCommand and onDestroy can cancel them.
     * Each new load, save or expand replaces them, and they stay set after the job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio274938_PlaylistManager() {
        super("Audio274938_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * recent enough; otherwise it returns null, and the status says why. A maxAgeMs of 0 or less
     * turns off the age check. Example: with maxAgeMs 86400000 and lastModified 3600000 ms before
     * now, age is 3600000, so the result is FRESH; at 90000000 ms it is STALE. A negative age is
     * STALE too. A cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is read before loading, so age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last saved, from any context, so callers need no reference
     * to the running service. If the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.galrimex.lagu.pop.Audio274938.PlaylistManager",
                Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) {
                    return;
                }

                try {
                    loader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent i = new Intent();
                    i.setAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);

                    // Returning here skips the error path below, which every other outcome
                    // reaches.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read it.
     * commit writes synchronously, so a later getStatus from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                "com.galrimex.lagu.pop.Audio274938.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so call setStatus before this. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not cut off. Any other
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME"); 
                // If the extra is missing, the maximum age is 86400000 ms, which is one day.
                final long maxAgeMs = intent.getLongExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins over any returned playlist. The expander test also catches
                    // a cancelled expand that ran earlier in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Without cancellation, the broadcast carries the status loadPlaylist set,
                        // such as STALE for a file older than maxAgeMs or NOT_FOUND.
                        Intent i = new Intent();
                        i.setAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once into a local, so the whole expansion uses the same
                // playlist even if setCurrentPlaylist runs in the meantime.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // A missing resource-id extra gives 0. getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so senders must
                    // supply all four.
                    final int filesResId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so save then depends only on the
                    // extra, and savePlaylist reports ERROR_SAVING. An empty filename turns saving
                    // off.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the source's id, title and metadata, then gets
                            // the URL, title, description and track-type arrays before build
                            // creates the expanded playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;

                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Receivers can fetch the new playlist through getCurrentPlaylist
                                // using the id they receive.
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(i);
                            }

                            // Saving after the EXPANDED broadcast moves the status on to SAVING
                            // and then SAVED or ERROR_SAVING, so a poller may never see EXPANDED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is still null, it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
