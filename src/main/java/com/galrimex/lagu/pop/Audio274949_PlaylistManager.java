/*
 * Loads, expands and saves one shared playlist, held in a static field, and reports each outcome
 * through broadcasts. Requests arrive as Intents with a LOAD, EXPAND, SAVE or CANCEL action, and
 * IntentService runs them one at a time on a worker thread. CANCEL is also caught in
 * onStartCommand on the main thread, so it can reach work that is already running. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through getStatus and the static is-helpers. The current loader and
 * expander sit in volatile fields so that cancellation and onDestroy can reach them from the main
 * thread.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio274949_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names and also the name of the SharedPreferences file
     * holding the status, so a manager class with a different prefix gets separate actions and a
     * separate status file.
     */
    private static final String PM_UPDATE_REQ = "com.galrimex.lagu.pop.Audio274949.PlaylistManager";
    /**
     * Extra keys use their own base without the class tag, so they stay the same whatever action
     * prefix is used.
     */
    private static final String EXTRA_BASE = "com.galrimex.lagu.pop.PlaylistManager";
    private static final String ACTION_CANCEL = PM_UPDATE_REQ + ".action.CANCEL";
    private static final String ACTION_LOAD = PM_UPDATE_REQ + ".action.LOAD";
    private static final String ACTION_EXPAND = PM_UPDATE_REQ + ".action.EXPAND";
    private static final String ACTION_SAVE = PM_UPDATE_REQ + ".action.SAVE";
    /**
     * Receivers must match the string values, which end in PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED, not the constant names.
     */
    private static final String PLAYLIST_UPDATED = PM_UPDATE_REQ + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_UPDATED = PM_UPDATE_REQ + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PM_UPDATE_REQ + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PM_UPDATE_REQ + ".broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations, with EXTRA_STATUS holding the status name and, when
     * known, the filename or playlist id.
     */
    private static final String ERROR = PM_UPDATE_REQ + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    /**
     * These four extras name string-array resources read with Resources.getStringArray during an
     * expand; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // since this static, this will persist across activity restarts (within reason)
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel it while
     * onHandleIntent, on the worker thread, replaces it; each load or save creates a new one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand and kept afterward, so a later LOAD also treats a cancelled expander
     * as a cancelled load.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL sets it, it stays set for the rest of this service instance's life, so later
     * LOAD and EXPAND requests handled by the instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts and by onDestroy;
     * getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio274949_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio274949_PlaylistManager");
    }

    /**
     * Returns the playlist last loaded, expanded or passed to setCurrentPlaylist in this process,
     * or null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when loading is cancelled, fails, throws, or finds the playlist stale. The
     * status reports which of these happened, except that a cancel without an exception leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a slow read does not make the file look older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed skips both branches, and onHandleIntent's
                // cancel check then turns that case into CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: lastModified 90,000,000 ms before now, against the default maximum
                    // of 86,400,000 ms, gives an age over the limit, so STALE and null; a negative
                    // age, from a timestamp after now, also counts as stale.
                    long age = now - loader.lastModified;
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the status that setStatus persisted, so any component with a context can call it
        // even when no service instance exists; with no stored value it answers UNKNOWN.
        SharedPreferences preferences = ctx.getSharedPreferences(PM_UPDATE_REQ, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String status = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact PlaylistStatus constant name, which is what setStatus stores.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Lets other code in the package replace the shared playlist that SAVE and EXPAND requests
     * work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING
        // through an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees it; the SAVING status set just before keeps
            // onDestroy from marking this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus elsewhere reads the new
     * value by the time the following broadcast arrives.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PM_UPDATE_REQ, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so callers set the failure status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);

    }

    /**
     * These checks read the persisted status through getStatus rather than the field, so they are
     * static and need only a context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status ==PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, and a
        // running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Null intents and unknown actions do nothing.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The check comes after loading, so a CANCEL during the load discards what was
                    // read and sends ERROR with CANCELLED_LOADING instead of the loaded broadcast.
                    if (this.cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(PLAYLIST_UPDATED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(PLAYLIST_NOT_UPDATED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back, such as STALE or
                        // NOT_FOUND.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on the current playlist, so with none present it fails at once
                // with ERROR_EXPANDING and no id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing one still passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before resources are read ends with CANCELLED_EXPANDING and no
                    // expander is created.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and title, the four lines below
                            // copy the rest of the old metadata, and the tracks come from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String files[] = resources.getStringArray(resIdFiles);
                                String titles[] = resources.getStringArray(resIdTitles);
                                String descriptions[] = resources.getStringArray(resIdDescriptions);
                                String trackTypes[] = resources.getStringArray(resIdTrackTypes);
                                expander.description = oldPlaylist.description;
                                expander.artworkUrl = oldPlaylist.artworkUrl;
                                expander.author = oldPlaylist.author;
                                expander.genre = oldPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion discards the built
                    // playlist.
                    if ((expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // which carries its id.
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpanded);
                        }
                        // Saving runs in this same call after the broadcast, so receivers hear of
                        // the expansion before the save ends with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at this moment, whether loaded, expanded or
                // set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents, so a CANCEL would otherwise wait behind the running
        // request; here, on the main thread, it flags the loader and expander at once and then
        // stops the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
