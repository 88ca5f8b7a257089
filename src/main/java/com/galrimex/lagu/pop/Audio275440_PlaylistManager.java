/*
 * Performs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * accepts it only if it is recent enough, EXPAND builds a fuller playlist from the current one and
 * four string-array resources, and SAVE writes the current playlist out. Results are broadcast,
 * but the playlist itself passes through the static currentPlaylist, which each LOAD or EXPAND
 * success sets before broadcasting. Each step stores a PlaylistStatus in a field and in private
 * SharedPreferences, read back by the static is* helpers. CANCEL is handled on the main thread in
 * onStartCommand, raising flags the worker checks after loading and expanding.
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

public class Audio275440_PlaylistManager extends IntentService {
    /**
     * Private SharedPreferences file holding the single SP_STATUS key; the number in the name
     * keeps this manager's status apart from the other numbered manager's.
     */
    public static final String CN_PlaylistManager = "com.galrimex.lagu.pop.Audio275440.PlaylistManager";
    public static final String SP_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys have no number in them, unlike the actions, so Audio275434_PlaylistManager
     * uses identical keys.
     */
    public static final String EXTRA_FILENAME = "com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.galrimex.lagu.pop.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is one day (24 × 60 × 60 × 1000), the age limit used when LOAD gets no
     * maximum-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, cancels the loader or
     * expander that the worker thread last created.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Static and unsynchronized: every instance shares it, LOAD and EXPAND replace it, and EXPAND
     * and SAVE read it as input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a CANCEL intent sets this, and nothing in this class resets it, so it remains true
     * until the instance is gone.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the stored status and supplies the status extra for error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275440_PlaylistManager() {
        super("Audio275440_PlaylistManager");
    }

    /**
     * Reads the status field at call time, so it must follow updateStatus; null file name or
     * playlist id means that extra is omitted.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent21 = new Intent();
        intent21.setAction(ACTION_ERROR);
        intent21.addCategory(Intent.CATEGORY_DEFAULT);
        intent21.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent21.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent21.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent21);
    }

    /**
     * Without a stored value the result is UNKNOWN; otherwise the stored enum name, such as
     * "EXPANDING", is turned back into its constant by valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(CN_PlaylistManager, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS)) {
            _status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return _status;
    }

    /**
     * These reflect the last step recorded in preferences, which can outlast the service that
     * wrote it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus _status = readStatus(ctx);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus _status = readStatus(ctx);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist is returned only if loading neither failed nor was cancelled and the age test
     * passes; in every other case it returns null, with status STALE, ERROR_LOADING or NOT_FOUND,
     * or LOADING untouched when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist _playlist = null;
        try {
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile != null) {
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    // Example, maximum 86400000: lastModified 3600000 ms earlier gives age 3600000
                    // and FRESH; 90000000 ms earlier gives STALE; a lastModified after now gives a
                    // negative age, which is STALE too.
                    long age = now - playlistFile.lastModified;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis > 0L
                            && (age < 0L || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        _playlist = playlistFile.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return _playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Playlist _playlist;
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty file name ends LOAD before a loader exists; a null name is then
            // absent from the error broadcast.
            if (fileName == null || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            _playlist = loadPlaylist(fileName, maxAgeMillis);
            // The CANCEL flag, a cancelled loader, or a cancelled expander from an earlier EXPAND
            // in this instance each give CANCELLED_LOADING, even if loading produced a playlist.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Receivers learn the reason from the status extra, such as NOT_FOUND for a missing
            // file or STALE for an old one.
            if (_playlist == null) {
                Intent intent20 = new Intent();
                intent20.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intent20.addCategory(Intent.CATEGORY_DEFAULT);
                intent20.putExtra(EXTRA_STATUS, status.name());
                intent20.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent20);
                return;
            }
            else if (_playlist != null) {
                Intent intent21 = new Intent();
                intent21.setAction(ACTION_PLAYLIST_LOADED);
                intent21.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so receivers find it with getCurrentPlaylist;
                // only the file name travels in the intent.
                currentPlaylist = _playlist;
                intent21.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent21);
                return;
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // Works from the playlist set by an earlier LOAD or by setCurrentPlaylist; if there is
            // none, it reports ERROR_EXPANDING with no extras.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = basePlaylist.id;
            // All four extras must name string array resources; a missing one defaults to 0, which
            // is no resource id.
            int FilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int TitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int DescriptionsTextResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int TrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name disables saving here; a null name passes, and with the flag set
            // savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            _playlist = null;
            // A one-pass block: break exits to the checks below with _playlist null, giving
            // ERROR_EXPANDING.
            do {
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                if (basePlaylist == null) {
                    break;
                }
                Resources resources = getResources();
                if (resources == null) {
                    break;
                }
                // The id, title, description, artwork, author and genre are carried over from the
                // base playlist, and the tracks come from the four resource arrays passed to
                // addTracks.
                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (playlistExpander != null) {
                    String Files[] = resources.getStringArray(FilesResId);
                    String Titles[] = resources.getStringArray(TitlesResId);
                    String DescriptionsText[] = resources.getStringArray(DescriptionsTextResId);
                    String TrackTypes[] = resources.getStringArray(TrackTypesResId);
                    playlistExpander.description = basePlaylist.description;
                    playlistExpander.artworkUrl = basePlaylist.artworkUrl;
                    playlistExpander.author = basePlaylist.author;
                    playlistExpander.genre = basePlaylist.genre;
                    _playlist = playlistExpander.addTracks(Files, Titles, DescriptionsText, TrackTypes).build();
                }
            } while (false);
            // Checked before the null test because the main thread may cancel the expander
            // mid-build; a cancelled expander reports CANCELLED_EXPANDING even with a built
            // playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (_playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Publishing comes first and saving second, so a save error keeps the expanded
            // playlist as current; the status then goes EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.EXPANDED);
            if (_playlist != null) {
                Intent intent20 = new Intent();
                intent20.setAction(ACTION_PLAYLIST_EXPANDED);
                intent20.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = _playlist;
                intent20.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                sendBroadcast(intent20);
            }
            if (saveAfterExpanding) {
                savePlaylist(_playlist, filename);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // Recording SAVING before savePlaylist validates means bad input shows SAVING, then
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
            return;
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in this process returns
     * newStatus.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(CN_PlaylistManager, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(SP_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * playlistFile holds the save loader so CANCEL can mark it, while onDestroy leaves it alone
     * because the status is SAVING; an IOException yields ERROR_SAVING and no saved broadcast.
     */
    private void savePlaylist(Playlist inList, String filename) {
        if (inList == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(inList);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            updateStatus(PlaylistStatus.SAVED);
            Intent intent25 = new Intent();
            intent25.setAction(ACTION_PLAYLIST_SAVED);
            intent25.addCategory(Intent.CATEGORY_DEFAULT);
            intent25.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent25);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String cmd = intent.getAction();
            if (ACTION_CANCEL.equals(cmd)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The stop triggers onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
