/*
 * Runs playlist load, expand and save requests on an IntentService worker, reports each outcome by
 * broadcast, and persists a PlaylistStatus in SharedPreferences that other components poll through
 * the static getStatus helpers. A load reads a file through a PlaylistLoader, does not use the
 * data when its last-modified time falls outside a maximum age, and otherwise stores the result in
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces currentPlaylist with it and may chain a save of it. Cancel
 * requests are handled on the main thread in onStartCommand, which sets the cancelled flag, marks
 * the loader and expander and stops the service; the worker tests those flags when a load or build
 * returns.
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

/**
 * IntentService hands each queued start intent to onHandleIntent on a single worker thread in
 * arrival order, so queued load, expand and save requests never overlap.
 */
public class Audio272355_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys. EXTRA_STATUS carries a PlaylistStatus name on not-loaded and error broadcasts;
     * EXTRA_PLAYLIST_ID carries Playlist.id on expanded broadcasts and on expand errors that have
     * a playlist.
     */
    private static final String EXTRA_FILENAME = "com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galrimex.lagu.pop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFERENCES_NAME = "com.galrimex.lagu.pop.Audio272355.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status, volatile because the worker writes it while onDestroy
     * reads it on the main thread. Broadcasts read its name, so setStatus must come before any
     * broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand and never cleared in this class, so after one cancel
     * every later load or expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so one playlist is shared by every instance and by package callers and outlives the
     * service that set it; load and expand write it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    @SuppressWarnings("unused")
    public Audio272355_PlaylistManager() {
        super("Audio272355_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio272355_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the main thread, possibly while the worker is still inside a load or build; only a
     * loader or expander that is still pending or running is touched, whereas a cancel in
     * onStartCommand marks the loader even during a save.
     */
    @Override
    public void onDestroy() {
        // cancel a running load unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Tested after the load returns because a cancel can arrive from
                    // onStartCommand meanwhile; an expander cancelled during an earlier expand on
                    // this instance also makes the load count as cancelled.
                    if (! cancelled && ! (storage != null && storage.isCancelled()) && ! (expander != null && expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sendBroadcast so a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                Audio272355_PlaylistManager.setCurrentPlaylist(p);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null, such as after it set STALE,
                            // NOT_FOUND or ERROR_LOADING; the status extra lets receivers tell
                            // these apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation wins over the load result: the status loadPlaylist set is
                        // overwritten and only an error broadcast is sent, even when a playlist
                        // was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio272355_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // Each ID defaults to 0 when absent, and Resources.getStringArray throws
                    // Resources.NotFoundException for an ID with no array, so a sender must supply
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test: with the save extra true,
                    // saveAfterExpand is true, and savePlaylist later reports ERROR_SAVING for the
                    // null name instead of saving.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before success, so a cancel landing during build
                    // reports CANCELLED_EXPANDING even if build returned a playlist, and
                    // currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Playlist expanded = expandedPlaylist;
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio272355_PlaylistManager.setCurrentPlaylist(expanded);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker after the expanded broadcast, so
                        // receivers get the expanded broadcast first and the stored status ends at
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Persisted before the work so onDestroy leaves the save loader alone;
                // savePlaylist sets SAVING again and rejects a null current playlist or a null or
                // empty filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = Audio272355_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancellation of the current operation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, which is how
     * a cancel reaches a load or expand the worker is still running.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the requested operation
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service regardless of the currently executing operation
                stopSelf();
            }
        }

        // The cancel intent is still handed to IntentService, which is why onHandleIntent keeps an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist and sets FRESH only when the loader neither failed nor was cancelled and
     * the data is fresh; otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING,
     * except a cancel without failure, which leaves LOADING for the caller to replace. The loader
     * goes into the field before load starts so a cancel on the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                final long startMillis = System.currentTimeMillis();

                storage.load(this, filename);

                if (! (storage.isCancelled() || storage.hasFailed())) {
                    long playlistAgeMillis = startMillis - storage.lastModified;

                    // Age is measured from the time taken before loading. Example with the default
                    // 86400000: lastModified 3600000 ms before startMillis gives age 3600000 and
                    // the data is used; 90000000 ms before gives STALE. A lastModified after
                    // startMillis gives a negative age, also STALE.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the persisted value, so it reports the last setStatus of any instance even when no
     * service is running, and UNKNOWN when nothing was ever stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio272355_PlaylistManager.currentPlaylist = currentPlaylist;

    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcasts read it; commit writes the preference
     * synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null, so
     * callers set the failure status just before calling it.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * This and the two helpers below check the persisted status, so any component holding a
     * ContextWrapper can ask without reaching the service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
