/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome both as a broadcast and as a status written to shared
 * preferences. A LOAD reads a stored playlist and keeps it only if it is recent enough. An EXPAND
 * builds a new playlist from the current one plus four string-array resources and can then save
 * it. A SAVE writes the current playlist to a file. The loaded or expanded playlist lives in a
 * static field that other components read through getCurrentPlaylist, while a CANCEL intent is
 * acted on in onStartCommand on the main thread by flagging and cancelling the active loader or
 * expander.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275005_PlaylistManager extends IntentService {
	private static final String PKG_NAME = "com.galrimex.lagu.pop.Audio275005";
	private static final String PREFS_NAME = PKG_NAME + ".PlaylistManager";
	private static final String ACTION_LOAD = PKG_NAME + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PKG_NAME + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PKG_NAME + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PKG_NAME + ".PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.galrimex.lagu.pop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STAT_KEY = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PKG_NAME + ".PlaylistManager.broadcast.ERROR";
	/**
	 * Within this class it is replaced only after a successful load or expand, and it is the
	 * playlist that EXPAND and SAVE work on.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * onHandleIntent writes these fields on the worker thread while onStartCommand and onDestroy
	 * read them on the main thread, hence volatile; status is also mirrored to shared preferences
	 * by updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; nothing in this class resets it, so later LOAD or EXPAND intents
	 * handled by the same instance report a cancelled status once they reach their cancellation
	 * check.
	 */
	private volatile boolean cancelled;
	
	public Audio275005_PlaylistManager() {
		super("Audio275005_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns the stored playlist only when the load finished, was not cancelled and is recent
	 * enough; otherwise it returns null after setting NOT_FOUND, ERROR_LOADING or STALE, except on
	 * cancellation, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String paramString, long paramLong) {
		Playlist localPlaylist = null;
        // A new loader per call is kept in the field so onStartCommand and onDestroy can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
			try {
				long startMillis = System.currentTimeMillis();
				this.loader.load(this, paramString);
				if (this.loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// Age is measured from when loading started. Example: start 100,000 and
					// lastModified 40,000 give an age of 60,000, accepted under the one-day
					// default; a lastModified later than the start gives a negative age and the
					// result is STALE.
					long ageMillis = startMillis - this.loader.lastModified;
					// A max age of zero or less turns the freshness check off and accepts any age.
					if ((paramLong <= 0) || ((ageMillis >= 0) && (ageMillis <= paramLong))) {
						localPlaylist = this.loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
		catch (FileNotFoundException localFileNotFoundException) 
		{
			// A missing file is not treated as an error here, so LOAD answers with
			// PLAYLIST_NOT_LOADED carrying NOT_FOUND.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException localIOException) 
		{
			localIOException.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return localPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until updateStatus has stored a status; it needs only a context, so any
	 * component can ask.
	 */
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains(STAT_KEY)))
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(STAT_KEY, PlaylistStatus.UNKNOWN.name()));
		return localPlaylistStatus;
	}
	static void setCurrentPlaylist(Playlist paramPlaylist) {
		currentPlaylist = paramPlaylist;
	}
	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null
	 * or empty name, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
	 * file name.
	 */
	private void savePlaylist(Playlist paramPlaylist, String paramString) {
		if (paramPlaylist != null && paramString != null && !"".equals(paramString)) {
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, paramString);
				updateStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra(EXTRA_FILENAME, paramString);
				sendBroadcast(localIntent);
				// Returning here skips the failure tail below, which every other path falls
				// through to.
				return;
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramString, null);
	}
	/**
	 * Keeps the status in memory and persists its enum name; commit writes it before returning, so
	 * readStatus called afterwards sees it.
	 */
	private void updateStatus(PlaylistStatus paramPlaylistStatus) {
		status = paramPlaylistStatus;
		SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString(STAT_KEY, paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}
	/**
	 * Carries the current status name so receivers can tell which step failed; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (paramString1 != null) {
			localIntent.putExtra(EXTRA_FILENAME, paramString1);
		}
		if (paramString2 != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
		}
		sendBroadcast(localIntent);
	}
	static boolean isExpanding(ContextWrapper paramContextWrapper) {
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as saving here too.
	 */
	static boolean isSaving(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		  super.onCreate();
	  }

	  @Override
	  public void onDestroy() {
		  // A loader still running or pending is marked cancelled on destroy, except while a save
		  // is in progress, so an unfinished save is not cut short.
		  if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
              if(this.loader.isRunning() ||this.loader.isPending())                
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		  if ((this.expander != null) 
                && 
                ((this.expander.isPending()) ||
                (this.expander.isRunning())))
			this.expander.cancel();
		  super.onDestroy();
	  }

	  	@Override
	  	protected void onHandleIntent(Intent paramIntent) 
	  	{
		  boolean findPlaylist = false;
		  if (paramIntent != null) {
			  String action = paramIntent.getAction();
			  if (ACTION_LOAD.equals(action)) {
				  this.updateStatus(PlaylistStatus.LOADING);
				  String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
				  // The default of 86,400,000 ms is one day (24 × 60 × 60 × 1000).
				  long maxAge = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				  if ((filename != null) && (!"".equals(filename))) {
					  Playlist localPlaylist = this.loadPlaylist(filename, maxAge);
					  // Cancellation is checked before the result, so a cancel that arrives after
					  // a successful load still ends as CANCELLED_LOADING and the loaded playlist
					  // is dropped.
					  if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						  this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						  this.broadcastError(filename, null);
					  } 
					  else if (localPlaylist != null) {
						  if (localPlaylist != null) {
							  Intent localIntent = new Intent();
							  localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							  localIntent.addCategory("android.intent.category.DEFAULT");
							  // The static playlist is set before the broadcast so receivers
							  // calling getCurrentPlaylist get the new one.
							  setCurrentPlaylist(localPlaylist);
							  localIntent.putExtra(EXTRA_FILENAME, filename);
							  this.sendBroadcast(localIntent);
						  } 
					  }
					  else {
						  // Reached without cancellation only with the status loadPlaylist left:
						  // NOT_FOUND, STALE or ERROR_LOADING.
						  Intent localIntent = new Intent();
						  localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						  localIntent.addCategory("android.intent.category.DEFAULT");
						  localIntent.putExtra(EXTRA_STATUS, this.status.name());
						  localIntent.putExtra(EXTRA_FILENAME, filename);
						  this.sendBroadcast(localIntent);
					  } 
				  }
				  else {
					  // A null or empty file name fails at once, before any loader is created.
					  this.updateStatus(PlaylistStatus.ERROR_LOADING);
					  this.broadcastError(filename, null);
				  } 
			  }
			  else if (ACTION_EXPAND.equals(action)) {
				  this.updateStatus(PlaylistStatus.EXPANDING);
				  // Expanding always starts from the current static playlist; without one it ends
				  // in ERROR_EXPANDING and an error broadcast with no id.
				  Playlist localPlaylist1 = getCurrentPlaylist();
				  if (localPlaylist1 != null) {
					  String playlistID = localPlaylist1.id;
					  int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					  int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					  int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					  int trackTypesResID = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					  String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
					  if ("".equals(filename)) {
						  findPlaylist = false;
					  }
					  else {
						  // True only when the name is not the empty string and the
						  // save-after-expanding extra is true; a missing name with that extra set
						  // reaches savePlaylist, which then reports ERROR_SAVING.
						  findPlaylist = paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					  }
					  Playlist localPlaylist2 = null;
					  // A cancel seen before building ends this intent here.
					  if (this.cancelled) {
						  this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						  this.broadcastError(null, localPlaylist1.id);
						  return;
					  } else {
						  if (localPlaylist1 != null) {
							  Resources localResources = this.getResources();
							  if (localResources != null) {
								  // The expander keeps the current playlist's id and title, copies
								  // its description, genre, author and artwork, and appends tracks
								  // from the four string arrays whose resource ids came in the
								  // intent.
								  this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
								  if (this.expander != null) {
									  String[] arrayOfString1 = localResources.getStringArray(filesResId);
									  String[] arrayOfString2 = localResources.getStringArray(titlesResId);
									  String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
									  String[] arrayOfString4 = localResources.getStringArray(trackTypesResID);
									  this.expander.description = localPlaylist1.description;
									  this.expander.genre = localPlaylist1.genre;
									  this.expander.author = localPlaylist1.author;
									  this.expander.artworkUrl = localPlaylist1.artworkUrl;
									  localPlaylist2 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
								  } 
							  }
						  } 
					  }
					  // The expander can be cancelled from onStartCommand while building; that
					  // takes priority over a built playlist.
					  if ((this.expander != null) && (this.expander.isCancelled())) {
						  this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						  this.broadcastError(null, playlistID);
					  } else if (localPlaylist2 != null) {
						  this.updateStatus(PlaylistStatus.EXPANDED);
						  if (localPlaylist2 != null) {
							  Intent localIntent = new Intent();
							  localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							  localIntent.addCategory("android.intent.category.DEFAULT");
							  // As with LOAD, the current playlist is replaced before the
							  // broadcast, and the optional save below writes this new playlist.
							  setCurrentPlaylist(localPlaylist2);
							  localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
							  this.sendBroadcast(localIntent);
						  } 
						  // This runs on the same worker thread, so the status moves from EXPANDED
						  // to SAVING and then SAVED or ERROR_SAVING.
						  if (findPlaylist)
							  this.savePlaylist(localPlaylist2, filename);
					  } else {
						  this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						  this.broadcastError(null, playlistID);
					  } 
				  } else {
					  this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					  this.broadcastError(null, null);
				  } 
			  } else if ((ACTION_SAVE.equals(action))) {
				  this.updateStatus(PlaylistStatus.SAVING);
				  // Saves whatever playlist is currently held; with none, savePlaylist reports
				  // ERROR_SAVING.
				  this.savePlaylist(Audio275005_PlaylistManager.getCurrentPlaylist(), paramIntent.getStringExtra(EXTRA_FILENAME));
			  } else if ((ACTION_CANCEL.equals(action))) {
				  // cancellation is handled in onStartCommand
			  }
		  }
	  }

	  @Override
	  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) 
	  {
		  // Handled here on the main thread because onHandleIntent takes intents one at a time, so
		  // a cancel queued behind a long load would otherwise only run after it.
		  if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction()))) {
			  this.cancelled = true;
			  if (this.loader != null)
				  this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  if (this.expander != null)
				  this.expander.cancel();
			  this.stopSelf();
		  }
		  // The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
		  return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	  }
}
