/*
 * Runs playlist LOAD, EXPAND and SAVE requests delivered as intents, one at a time on the
 * IntentService worker thread, and reports each outcome with a broadcast. Every step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so readStatus and the
 * is...Expanding helpers can query progress from any ContextWrapper. The loaded or expanded
 * playlist lives in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the loader and expander the worker may be using.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager service that loads, expands and saves playlists
 * and broadcasts the results.
 */
@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class Audio272327_PlaylistManager
        extends IntentService {
    // Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
    // LOAD and EXPAND replace it only on success, before broadcasting.
    private static Playlist currentPlaylist;
    // Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while the
    // worker thread may be using it; it holds the loader of the most recent load or save.
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // Set when a CANCEL intent arrives; the worker checks it between the steps of LOAD and EXPAND.
    private volatile boolean cancelRequested;
    // Last status written by setStatus; broadcasts take their STATUS extra from this field.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio272327_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio272327_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns the playlist only when it loaded and is fresh; otherwise returns null and leaves the
    // reason in status. Example with the default maxAge of 86,400,000 ms: a file last modified 25
    // hours before the request gives fileAge 90,000,000, which exceeds maxAge, so status becomes
    // STALE and null is returned. A cancelled load that did not fail sets no status and also
    // returns null.
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null) {
            try {
                // Capture relative to loading request, not start of read
                long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                if (!playlistStorage.isCancelled() &&
                        !playlistStorage.hasFailed()) {
                    // An age below zero, meaning the file is dated after now, fails the fileAge >=
                    // 0 test and counts as stale unless maxAge is zero or negative.
                    long fileAge = now - playlistStorage.lastModified;

                    // If file is fresh or no maxAge set
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Mark the stored playlist as stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Reads the persisted status rather than the field, so it works from any component, and
    // returns UNKNOWN when nothing was written. A stored string that is not a PlaylistStatus
    // constant name makes valueOf throw IllegalArgumentException.
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        "com.galrimex.lagu.pop.Audio272327.PlaylistManager",
                        MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
    // broadcast. Otherwise it writes the playlist and broadcasts PLAYLIST_SAVED with the filename,
    // or sets ERROR_SAVING and broadcasts an error on an IOException.
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // If request is valid
        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            // SAVING is recorded before writing so that onDestroy leaves this loader unmarked
            // while the save is in progress.
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent writingCompleteIntent = new Intent();
                    writingCompleteIntent.setAction(
                            "com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    writingCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    writingCompleteIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(writingCompleteIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // commit writes synchronously, so the status is stored before any broadcast that follows it,
    // and a receiver calling readStatus sees the new value.
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences(
                        "com.galrimex.lagu.pop.Audio272327.PlaylistManager",
                        MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Sends the ERROR broadcast with the current status name; FILENAME and PLAYLIST_ID are added
    // only when non-null, so receivers must allow for either being absent.
    @SuppressWarnings("SameParameterValue")
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    // These helpers read the persisted status, so they report the last recorded step, which can
    // come from a service instance that has since stopped.
    static boolean isExpanding(final ContextWrapper service) {
        return readStatus(service) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper service) {
        PlaylistStatus status = readStatus(service);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper service) {
        PlaylistStatus status = readStatus(service);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // An active loader is marked cancelled only when the status is not SAVING, so a save in
    // progress is left alone; the expander is cancelled whatever the status.
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isRunning() || playlistStorage.isPending()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    // Runs on the worker thread, one intent at a time; onStartCommand has already seen each
    // intent, CANCEL included.
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING stays recorded for the whole read, which isLoadingOrExpanding reports to
                // other components.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, i.e. 24 hours; zero or a negative value disables the
                // age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86_400_000L);

                // If filename is valid
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // User has cancelled the request, quit immediately
                    if (cancelRequested ||
                            (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancellation seen by the flag, the loader or the expander wins over
                        // any result, even a playlist that did load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // If the load was successful
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent loadCompleteIntent = new Intent();
                                loadCompleteIntent.setAction(
                                        "com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new playlist; the status
                                // stays FRESH as set by loadPlaylist.
                                currentPlaylist = playlist;

                                loadCompleteIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(loadCompleteIntent);
                            }
                        } else {
                            Intent loadFailedIntent = new Intent();
                            loadFailedIntent.setAction(
                                    "com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries the reason loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            loadFailedIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS",
                                    status.name());

                            loadFailedIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadFailedIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without reading anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist last left in
                // currentPlaylist.
                final Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // rejects 0 by throwing Resources.NotFoundException.
                    final int fileUrlsResId = intent.getIntExtra(
                            "com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRecId = intent.getIntExtra(
                            "com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
                    final Playlist expandedPlaylist;

                    // A null filename passes this test, so saveAfter can be true; savePlaylist
                    // then rejects the null name with ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // User has cancelled the request, quit immediately
                    if (cancelRequested) {
                        // Returns before building, so no EXPANDED broadcast or save follows.
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The new playlist keeps the unexpanded playlist's id and title;
                                // its tracks come from the four string arrays named by the
                                // intent's resource ids.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                unexpandedPlaylist.title);

                                if (playlistExpander != null) {
                                    String[] fileUrls = resources.getStringArray(fileUrlsResId);
                                    String[] fileTitles = resources.getStringArray(titlesRecId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy attributes to new playlist
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.genre = unexpandedPlaylist.genre;
                                    playlistExpander.artworkUrl = unexpandedPlaylist.artworkUrl;
                                    expandedPlaylist = playlistExpander.addTracks(fileUrls, fileTitles,
                                            descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // User has cancelled the request, quit immediately
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Checked again after building because CANCEL can arrive from the main
                        // thread while addTracks runs; a cancelled expansion is discarded even
                        // when it was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        // If expansion of the playlist successful
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent expandedCompleteIntent = new Intent();
                                expandedCompleteIntent.setAction(
                                        "com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is swapped to the expanded playlist before the
                                // broadcast, which names it only by id.
                                currentPlaylist = expandedPlaylist;
                                expandedCompleteIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);

                                sendBroadcast(expandedCompleteIntent);
                            }

                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, ERROR_EXPANDING is broadcast with neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist; if nothing was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Runs on the main thread as each intent arrives, before it is queued for the worker, so
    // CANCEL takes effect while an earlier request is still running.
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if ((intent != null)
                && "com.galrimex.lagu.pop.Audio272327.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelRequested = true;

            if (playlistStorage != null) {
                // Signal to any low level I/O that we cancel now
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                // Signal to any low level I/O that we cancel now
                playlistExpander.cancel();
            }

            // stopSelf stops the service, whose onDestroy cancels any loader or expander still
            // active.
            stopSelf();
        }

        // Every intent, CANCEL included, is passed on to be queued; onHandleIntent takes no action
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
