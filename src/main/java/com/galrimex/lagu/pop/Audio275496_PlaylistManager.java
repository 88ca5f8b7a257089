/*
 * IntentService that loads, expands and saves one shared Playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL intent actions, and reports outcomes by broadcast. The current
 * playlist lives in a static field, so callers read it through getCurrentPlaylist after a LOADED
 * or EXPANDED broadcast. Each status change goes both to a volatile field and to private
 * SharedPreferences, so other components can query progress through the static isLoading,
 * isExpanding and isSaving helpers without binding to the service. CANCEL is handled in
 * onStartCommand on the main thread, flagging the loader and expander that onHandleIntent may be
 * running.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galrimex.lagu.pop.Playlist.PlaylistExpander;
import com.galrimex.lagu.pop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275496_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller; this service replaces it only after a successful load or expand, and
	 * EXPAND and SAVE use it as their input.
	 */
	private static Playlist currentPlaylist;
  
  /**
   * Mirrors the last value passed to setStatus and is read for the EXTRA_STATUS of broadcasts;
   * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recent loader, which savePlaylist also replaces, so onDestroy and CANCEL act on
   * whichever load or save is current.
   */
  private volatile PlaylistLoader loader;
  /**
   * Set by CANCEL and never reset, so once set, every later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  private volatile PlaylistExpander expander;
  
  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }

  /**
   * EXPANDING is also reported by isLoading and isSaving below, so callers checking either see an
   * expand as busy.
   */
  static boolean isExpanding (ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading (ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving (ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }
	
  /**
   * Reads the status persisted by setStatus, defaulting to UNKNOWN when the preference file is
   * absent or has no entry; the stored text must be a PlaylistStatus name, as setStatus writes it,
   * for valueOf to succeed.
   */
  static PlaylistStatus readStatus (ContextWrapper cw) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = cw.getSharedPreferences (CLASS_NAME, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains (PREF_STATUS)) {
        status = PlaylistStatus.valueOf (settings.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * IntentService takes the name for its worker thread in its constructor.
   */
  public Audio275496_PlaylistManager () {
    super ("Audio275496_PlaylistManager");
  }

  @Override
  public void onCreate () {
    super.onCreate ();
  }

  @Override
  public void onDestroy () {
    // Unless a save is in progress, stop the loader
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isRunning() || this.loader.isPending()) {
          this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // Whatever the status may be, we are exiting; stop the expander
    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPending()) {
        this.expander.cancel();
      }
    }
    super.onDestroy ();
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even while
   * onHandleIntent is busy with an earlier request. The CANCEL intent is still passed to super and
   * queued, and onHandleIntent then ignores it as an action it does not handle.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction ();
      if (ACTION_CANCEL.equals (action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf ();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles one queued request at a time on the worker thread. LOAD reads the named file and
   * broadcasts LOADED, NOT_LOADED or an error. EXPAND builds a new playlist from the current one
   * plus four string-array resources and may save it. SAVE writes the current playlist, and any
   * other or null action does nothing.
   */
  @Override
  protected void onHandleIntent (Intent intent) {

  	if (intent != null) {
  	  String action = intent.getAction ();
      if (ACTION_LOAD.equals(action)) {
      	// LOADING is written before the work; loadPlaylist then overwrites it with FRESH, STALE,
      	// NOT_FOUND or ERROR_LOADING unless its loader was cancelled.
      	this.setStatus (PlaylistStatus.LOADING);
        String filename;
        Playlist playlist;
      	filename = intent.getStringExtra (EXTRA_FILENAME);
        // Default maximum age: one day
        final long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
      	  playlist = loadPlaylist (filename, maxAgeMillis);

          // Any of three cancel signals, the service flag, the loader or the expander, turns the
          // result into CANCELLED_LOADING, even when a playlist was read.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
            if (playlist != null) {
              // First send appropriate broadcasts to notify any registered receivers; create a new Intent for this
              Intent intentBroadcast;
              intentBroadcast = new Intent ();
              intentBroadcast.setAction (ACTION_PLAYLIST_LOADED);
              intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
              // Set current playlist then add some extra info to the intentBroadcast
              setCurrentPlaylist (playlist);
              intentBroadcast.putExtra (EXTRA_FILENAME, filename);
              // Broadcast the message on the default channel
              sendBroadcast (intentBroadcast);
            }
            else {
              // playlist is null; send notification
              Intent intentBroadcast;
              intentBroadcast = new Intent ();
              intentBroadcast.setAction (ACTION_PLAYLIST_NOT_LOADED);
              intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
              // The status here is what loadPlaylist left, e.g. STALE when the file is older than
              // maxAgeMillis, so receivers can tell why nothing loaded.
              intentBroadcast.putExtra (EXTRA_STATUS, status.name());
              intentBroadcast.putExtra (EXTRA_FILENAME, filename);
              sendBroadcast (intentBroadcast);
            }
          }
          else {
            this.setStatus (PlaylistStatus.CANCELLED_LOADING);
            broadcastError (filename, null);
          }
        }
        else {
          this.setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
      	this.setStatus (PlaylistStatus.EXPANDING);
        Playlist playlistExpand, playlistExpanded;
        // EXPAND needs an already loaded current playlist; without one it reports ERROR_EXPANDING
        // with no filename or id.
        playlistExpand = getCurrentPlaylist();
        if (playlistExpand != null) {
          final String playlistId = playlistExpand.id;
          final boolean saveExpandedPlaylist;
          final int filesResId, titlesResId, descrsResId, trackTypesResId;
          final String filename;
          // Each of the four ids must name a string-array resource; an absent extra becomes 0.
          filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
          descrsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra (EXTRA_FILENAME);
          // A null filename passes the empty check, but savePlaylist later rejects it and reports
          // ERROR_SAVING.
          saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
          // If we were cancelled before starting the expander, skip all the work
          if (this.cancelled) {
            this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, playlistExpand.id);
            playlistExpanded = null;
            return;
          }
          else if (playlistExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before use, so CANCEL and onDestroy can cancel
              // it while addTracks runs.
              this.expander =
                new PlaylistExpander (playlistExpand.id, playlistExpand.title);
              if (this.expander != null) {
                final String files[], titles[], descrs[], trackTypes[];
                files = resources.getStringArray (filesResId);
                titles = resources.getStringArray (titlesResId);
                descrs = resources.getStringArray (descrsResId);
                trackTypes = resources.getStringArray (trackTypesResId);
                // Copies the source's artwork, author, description and genre, which the
                // constructor does not take, onto the expander before building.
                this.expander.artworkUrl = playlistExpand.artworkUrl;
                this.expander.author = playlistExpand.author;
                this.expander.description = playlistExpand.description;
                this.expander.genre = playlistExpand.genre;
                playlistExpanded = this.expander.addTracks (files, titles, descrs, trackTypes).build();
              }
              else {
                playlistExpanded = null;
              }
            }
            else {
              playlistExpanded = null;
            }
          }
          else {
            playlistExpanded = null;
          }
          // Cancellation is checked before the result, so a playlist built while CANCEL arrived is
          // dropped and the current playlist stays unchanged.
          if ((this.expander != null) && this.expander.isCancelled()) {
            this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, playlistId);
          }
          else if (playlistExpanded != null) {
            this.setStatus (PlaylistStatus.EXPANDED);
            // First send appropriate broadcasts to notify any registered receivers; create a new Intent for this
            Intent intentBroadcast;
            intentBroadcast = new Intent ();
            intentBroadcast.setAction (ACTION_PLAYLIST_EXPANDED);
            intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
            // Set current playlist then add some extra info to the intentBroadcast
            setCurrentPlaylist (playlistExpanded);
            intentBroadcast.putExtra (EXTRA_PLAYLIST_ID, playlistExpanded.id);
            // Broadcast the message on the default channel
            sendBroadcast (intentBroadcast);
            // Saving follows the EXPANDED broadcast, so receivers can use the new playlist while
            // the file is written; status then moves to SAVING and on to SAVED or ERROR_SAVING.
            if (saveExpandedPlaylist) {
              savePlaylist (playlistExpanded, filename);
            }
          }
          else {
            this.setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, playlistId);
          }
        }
        else {
          this.setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
      	// SAVING is set even when the playlist or filename is missing; savePlaylist then replaces
      	// it with ERROR_SAVING.
      	this.setStatus (PlaylistStatus.SAVING);
        savePlaylist (getCurrentPlaylist(), intent.getStringExtra (EXTRA_FILENAME));
      }
    }
  }

  /**
   * Returns a playlist only when the loader finished uncancelled and without failure and the
   * file's age is within the limit, else null with the reason left in status. now is taken before
   * loading, so time spent loading does not count toward the age.
   */
  private Playlist loadPlaylist (String filename, long maxAgeMillis) {
  	Playlist playlist;

  	playlist = null;
  	this.loader = new PlaylistLoader ();
    if (this.loader != null) {
      try {
        final long now = System.currentTimeMillis();
        this.loader.load (this, filename);
        // A cancelled or failed loader returns no playlist
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // maxAgeMillis <= 0 accepts any age
          final long age = now - this.loader.lastModified;
          // Example: with the default 86400000 ms limit, a file modified 2 hours ago has age
          // 7200000 and is FRESH, one modified 30 hours ago is STALE, and a lastModified later
          // than now gives a negative age, also STALE.
          if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
            playlist = this.loader.toPlaylist (this);
            this.setStatus (PlaylistStatus.FRESH);
          }
          else {
            this.setStatus (PlaylistStatus.STALE);
          }
        }
        else if (this.loader.hasFailed()) {
          this.setStatus (PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex) {
        this.setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace ();
        this.setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Writes the playlist through a new PlaylistLoader wrapping it and broadcasts SAVED; an
   * IOException, or a null playlist or null or empty filename, instead gives ERROR_SAVING and an
   * error broadcast carrying the filename.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      this.setStatus (PlaylistStatus.SAVING);
    	// Replacing the loader field lets CANCEL mark this save's loader CANCELLED, while
    	// onDestroy leaves it alone as long as status is SAVING.
    	this.loader = new PlaylistLoader (playlist);
      if (this.loader != null) {
        try {
          this.loader.save (this, filename);
          this.setStatus (PlaylistStatus.SAVED);
          // Create and broadcast a message
          Intent intentBroadcast;
          intentBroadcast = new Intent ();
          intentBroadcast.setAction (ACTION_PLAYLIST_SAVED);
          intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
          intentBroadcast.putExtra (EXTRA_FILENAME, filename);
          // Broadcast the message on the default channel
          sendBroadcast (intentBroadcast);
        }
        catch (IOException ex) {
          ex.printStackTrace ();
          this.setStatus (PlaylistStatus.ERROR_SAVING);
          broadcastError (filename, null);
        }
      }
    }
    else {  // playlist == null || filename == null || "".equals(filename)
      this.setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError (filename, null);
    }
  }
  
  /**
   * Updates the field first, then persists the name with commit, which writes synchronously, so
   * readStatus in other components sees the new value once this returns.
   */
  private void setStatus (PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences (CLASS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString (PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends ACTION_ERROR with the current status, plus the filename or playlist id when known;
   * callers set the failure status first so the extra names it.
   */
  private void broadcastError (String filename, String playlistId) {
    Intent intentBroadcast;
    intentBroadcast = new Intent ();
    intentBroadcast.setAction (ACTION_ERROR);
    intentBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
    // Add the status and any known details to the intentBroadcast
    intentBroadcast.putExtra (EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intentBroadcast.putExtra (EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intentBroadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    }
    // Broadcast the message on the default channel
    sendBroadcast (intentBroadcast);
  }
  
  /**
   * Broadcast actions sent by this service; ACTION_EXPAND, ACTION_LOAD, ACTION_SAVE and
   * ACTION_CANCEL below are the requests it accepts.
   */
  public final static String ACTION_ERROR = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.ERROR";
  public final static String ACTION_PLAYLIST_EXPANDED = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public final static String ACTION_PLAYLIST_LOADED = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public final static String ACTION_PLAYLIST_NOT_LOADED = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public final static String ACTION_PLAYLIST_SAVED = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public final static String ACTION_EXPAND = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.EXPAND";
  public final static String ACTION_LOAD = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.LOAD";
  public final static String ACTION_SAVE = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.SAVE";
  public final static String ACTION_CANCEL = "com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.CANCEL";
  /**
   * Names the private SharedPreferences file that holds the persisted status.
   */
  private final static String CLASS_NAME = "com.galrimex.lagu.pop.Audio275496.PlaylistManager";
  public final static String EXTRA_PLAYLIST_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID";
  public final static String EXTRA_FILES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID";
  public final static String EXTRA_TITLES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID";
  public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public final static String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public final static String EXTRA_FILENAME = "com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME";
  public final static String EXTRA_STATUS = "com.galrimex.lagu.pop.PlaylistManager.extra.STATUS";
  public final static String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Key under which setStatus stores the PlaylistStatus name and readStatus looks it up.
   */
  private final static String PREF_STATUS = "STATUS";
}
