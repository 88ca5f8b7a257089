package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service (worker thread) to perform certain playlist functions (load,
 * expand, or save) so that they're not done on the UI thread.
 * Results are reported back using intent-filtered broadcasts.
 */
public class Audio275574_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL request so that pending work is not reported
	 * as successful.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded playlist outlives this service instance; every LOAD, EXPAND and SAVE
	 * request reads or replaces this one shared value.
	 */
	private static Playlist currentPlaylist;

	public Audio275574_PlaylistManager() {
		super("Audio275574_PlaylistManager");
	}
	
	/**
	 * The STATUS extra is taken from the status field, so setStatus must run before this call or
	 * receivers see the previous state.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
		sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so callers on other components can ask without binding to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return loadStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = loadStatus(cw);
		return ps == PlaylistStatus.LOADING
				|| ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = loadStatus(cw);
		return ps == PlaylistStatus.SAVING
				|| ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Worker function to load a playlist from filename.
	 * 
	 * @param filename the file to load from
	 * @param maxAgeInMillisecs the maximum age of the playlist (by last
	 *                          modification date), in milliseconds; no
	 *                          limit if not positive
	 * @return a filled-in Playlist; may be null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Stays null unless the file loaded, was not cancelled and passed the age check; the
		// caller treats null as "not loaded".
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	    		// Time is taken before loading so a slow read does not make the file look older
	    		// than it was.
	    		long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (!loader.isCancelled()
	        		&& !loader.hasFailed()) {
		        	if (maxAgeInMillisecs > 0) {
			        	// A negative age means the file's modification time is in the future; that
			        	// is treated as stale rather than fresh.
			        	long ageInMillisecs = now - loader.lastModified;
			        	// Example: with the default max of 86400000 ms, a file modified 90000000
			        	// ms ago is STALE and no playlist is returned.
			        	if (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs) {
							pl = loader.toPlaylist(this);
			        		setStatus(PlaylistStatus.FRESH);
			        	} else {
			        		// Playlist is too old for comfort...
			        		setStatus(PlaylistStatus.STALE);
			        	}
		        	} else {
						pl = loader.toPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
		        } else if (loader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException fnfe) {
	    	   setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	     	  // Any other IOException is reported as a load error; FileNotFoundException must stay
	     	  // caught first because it is a subclass.
	     	  ioe.printStackTrace();
	     	  setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return pl;
	}
	
	/**
	 * Returns UNKNOWN if nothing was ever stored; valueOf throws if the stored name no longer
	 * matches a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			cw.getSharedPreferences("com.galrimex.lagu.pop.Audio275574.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", ps.name());
				ps = PlaylistStatus.valueOf(status);
			}
		}
		return ps;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Worker function to save a (presumably expanded) playlist to filename.
	 * 
	 * @param pl a Playlist to save; should be already fully-expanded
	 * @param filename the file to save to
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, null filename or empty filename falls through to the ERROR_SAVING
		// broadcast at the end.
		if (pl != null
			&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    // Each save replaces the shared loader, so a later CANCEL or onDestroy acts on the
		    // saver rather than an earlier load.
		    loader = new Playlist.PlaylistLoader(pl);
	        if (loader == null) {
	        	return;
	        }
        	try {
		        // Save the playlist and note that it's done.
	            loader.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
			    
				Intent intent = new Intent();
			    intent.setAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// The early return keeps the success path from reaching the error broadcast below.
				return;
        	} catch (IOException ioe) {
     	  	  ioe.printStackTrace();
	        }
		}
		// If we get here, broadcast an error :)
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * The status is written with commit() so it is on disk before the broadcast that follows,
	 * because other components read it through loadStatus.
	 */
	private void setStatus(PlaylistStatus ps) {
		// Make sure the member status is always up to date
		status = ps;
		// Write the current playlist status info
		SharedPreferences prefs =
			getSharedPreferences("com.galrimex.lagu.pop.Audio275574.PlaylistManager", 0);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("STATUS", ps.name());
		    	editor.commit();
		    }
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy () {
		// Stop any running work, except a save in progress
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning())) {
			// Loading is cancelled by setting its state directly, while the expander has its own
			// cancel method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
			&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
	    super.onDestroy();
	}
	
	/**
	 * Function to handle the playlist operations LOAD, EXPAND, SAVE, and CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Requests arrive one at a time on the worker thread, in the order they were sent.
			final String action = intent.getAction();
			if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
			    final String filename =
			    	intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
				// A missing MAX_AGE_MILLISECS extra gives 86400000 ms, which is 24 hours; zero or
				// negative disables the age check.
				long maxAgeMillisecs =
					intent.getLongExtra(
						"com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				} else {
				    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				    
				    // Cancellation is checked after loading so that a CANCEL arriving during the
				    // load sends an error instead of PLAYLIST_LOADED.
				    if (cancelled
							|| (loader != null
								&& loader.isCancelled())
							|| (expander != null
								&& expander.isCancelled())) {
					    // Don't broadcast stuff if stopSelf() was called
					    // any time after loadPlaylist() returned.
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    } else if (pl != null) {
					    // The loaded playlist becomes the current one only on success; a failed or
					    // stale load keeps the previous one.
					    currentPlaylist = pl;
					    Intent iLoaded = new Intent();
					    iLoaded.setAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					    iLoaded.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
					    		filename);
						sendBroadcast(iLoaded);
					} else {
					    // Report why the playlist could not be loaded
					    Intent iAlertLoadError = new Intent();
					    iAlertLoadError
					    	.setAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    iAlertLoadError.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status here is NOT_FOUND, STALE or ERROR_LOADING as set inside
					    // loadPlaylist, so receivers can tell the causes apart.
					    iAlertLoadError.putExtra(
					    		"com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status.name());
					    iAlertLoadError.putExtra(
					    		"com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(iAlertLoadError);
					}
				}
			} else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Extract all of the needed parameters
				Playlist pl = currentPlaylist;
				if (pl == null) {
					// playlist must already have been loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					
					String playlistId = pl.id;
					// A missing resource id defaults to 0, and getStringArray throws for an id
					// that does not exist.
					int filesId = intent.getIntExtra(
					    	"com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
					    	0);
					int titlesId = intent.getIntExtra(
					    	"com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
					    	0);
					int descriptionsId = intent.getIntExtra(
					    	"com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					    	0);
					int tracktypesId =
						intent.getIntExtra(
								"com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
					String filename =
						intent.getStringExtra(
								"com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
					// A null filename still passes this check, in which case savePlaylist rejects
					// it and broadcasts ERROR_SAVING.
					boolean bSaveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
								"com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Load the track arrays from resources and expand them
					// into a new playlist
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, pl.id);
					    return;
				    } else if (pl != null) {
						Resources res = getResources();
						if (res != null) {	
						    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						    if (expander != null) {
								String[] arrayOfURI =
							    		res.getStringArray(filesId);
								String[] arrayOfTitles =
							    		res.getStringArray(titlesId);
								String[] arrayOfDescriptions =
							    		res.getStringArray(descriptionsId);
								String[] arrayOfTracktypes =
										res.getStringArray(tracktypesId);
						        
								// Inherit some of the parameters from the
								// currently-used playlist
						    	expander.author = pl.author;
						    	expander.description = pl.description;
						    	expander.genre = pl.genre;
						    	expander.artworkUrl = pl.artworkUrl;
						    	
								// The four resource arrays are handed to addTracks in this order:
								// URIs, titles, descriptions, track types.
								expandedPlaylist = expander.addTracks(arrayOfURI,
										arrayOfTitles, arrayOfDescriptions,
										arrayOfTracktypes).build();
						    }
						}
					}
					
					// Checked again after expanding because a CANCEL can arrive while addTracks is
					// running.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					    // Mark the most recent/current playlist...
					    if (expandedPlaylist != null) {
					    	currentPlaylist = expandedPlaylist;
						    Intent iExpanded = new Intent();
						    iExpanded.setAction(
						    		"com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						    iExpanded.putExtra(
						    		"com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID",
						    		expandedPlaylist.id);
						    sendBroadcast(iExpanded);
					    }
					    
					    // The save runs only after the EXPANDED broadcast, so listeners see the
					    // expansion before any save result.
					    if (bSaveAfterExpanding) {
					    	savePlaylist(expandedPlaylist, filename);
					    }
					} else {
					    // Playlist expansion failed :(
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, pl.id);
					}		    	
				}
			} else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	            // Only the current playlist can be saved
			    final String filename =
			    	intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");
				// SAVE always writes currentPlaylist; when none is loaded yet, the request ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
		    } else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Cancel was already handled in onStartCommand()
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL request stops running work right away instead of
		// waiting for its turn in the queue
		if (intent != null
				&& "com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set before stopSelf so queued requests that still run see the flag and report as
			// cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// unless a save is in progress.
			stopSelf();
		}
		// CANCEL is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
