/*
 * Loads, expands and saves one shared playlist in answer to LOAD, EXPAND, SAVE and CANCEL intent
 * actions, reporting each outcome as a broadcast. The work runs in onHandleIntent on the
 * IntentService worker thread, one intent at a time. CANCEL is also caught in onStartCommand on
 * the main thread, so it can flag the running loader or expander through the volatile fields. Each
 * step records a PlaylistStatus both in the field and in private SharedPreferences, where the
 * static helpers read it back. The loaded or expanded playlist lives in the static
 * currentPlaylist, which EXPAND and SAVE take as their input.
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

public class Audio272471_PlaylistManager extends IntentService
{
	/* static */private static Playlist currentPlaylist;

	/* instance */private volatile Playlist.PlaylistLoader reader;
	/* instance */private volatile Playlist.PlaylistExpander expander;
	/* instance */private volatile boolean cancelled;
	/* instance */private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the playlist only when the file loads and is young enough; in every other case it
	 * returns null and leaves the reason in status, so the caller can report it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		reader = new Playlist.PlaylistLoader();

		if (reader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				reader.load(this, filename);

				// A reader that was cancelled without failing sets no status here, so LOADING
				// stays, and onHandleIntent reports the cancellation itself.
				if (!reader.isCancelled() && !reader.hasFailed())
				{
					long age = now - reader.lastModified;

					// A maxAge of zero or less turns the age check off. With the default of
					// 86,400,000 ms, a file 25 hours old gives an age of 90,000,000, which is over
					// the limit and marks it STALE. A lastModified later than now gives a negative
					// age, which also counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = reader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (reader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;

		// checks
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader holding the save goes into the shared reader field; onDestroy leaves it
			// alone while the status is SAVING.
			reader = new Playlist.PlaylistLoader(playlist);

			if (reader != null)
			{
				try
				{
					reader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					ok = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (ok)
		{
			Intent intent = new Intent();

			intent
					.setAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_SAVED");

			intent.addCategory("android.intent.category.DEFAULT");

			intent.putExtra(
					"com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
					filename);

			sendBroadcast(intent);
		}
		else
		{
			// The status is set before broadcasting because broadcastError copies the current
			// status into the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the ERROR broadcast carrying the status name at the moment of the call. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent
				.setAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.ERROR");

		intent.addCategory("android.intent.category.DEFAULT");

		intent.putExtra(
				"com.galrimex.lagu.pop.PlaylistManager.extra.STATUS", status
						.name());

		if (filename != null)
		{
			intent.putExtra(
					"com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(
					"com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Updates the field and also persists the name, so other components can read it through
	 * getStatus. commit writes synchronously, so the stored value is in place when this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.galrimex.lagu.pop.Audio272471.PlaylistManager",
				Context.MODE_PRIVATE);

		if (settings != null)
		{
			// save to persistent store
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from the shared preferences and gives UNKNOWN when no STATUS key was ever
	 * stored. valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"com.galrimex.lagu.pop.Audio272471.PlaylistManager",
				Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These checks go through the persisted value, so callers outside the service see the state of
	 * the latest step.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The playlist is held statically, so every service instance and every caller of these
	 * accessors share the same one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The name given to IntentService becomes the name of its worker thread.
	 */
	public Audio272471_PlaylistManager()
	{
		super("Audio272471_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The reader is left to finish while SAVING, so a save in progress is not cut off.
		// Otherwise a running or pending loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && reader != null
				&& (reader.isRunning() || reader.isPending()))
		{
			reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach work already
	 * running in onHandleIntent. The call to super still queues the intent, and its CANCEL branch
	 * in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				cancelled = true;
				if (reader != null)
				{
					reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.LOAD"
					.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");

				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
				// day.
				final long maxAge = intent.getLongExtra(
						"com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(1000 * 60 * 60 * 24));

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancellation from any source wins over the load result and is reported as
					// CANCELLED_LOADING.
					if (!cancelled && (reader == null || !reader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent newIntent = new Intent();

								newIntent
										.setAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_LOADED");

								newIntent.addCategory("android.intent.category.DEFAULT");

								// currentPlaylist is replaced only after a successful load; a
								// failed load keeps the previous playlist.
								currentPlaylist = playlist;

								newIntent
										.putExtra(
												"com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
												filename);

								sendBroadcast(newIntent);
							}
						}
						else
						{
							Intent newIntent = new Intent();

							newIntent
									.setAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

							newIntent.addCategory("android.intent.category.DEFAULT");

							// Carries the status that loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist
							// was loaded.
							newIntent
									.putExtra(
											"com.galrimex.lagu.pop.PlaylistManager.extra.STATUS",
											status.name());

							newIntent
									.putExtra(
											"com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
											filename);

							sendBroadcast(newIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
			}
			else if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on a snapshot of the shared playlist, which is replaced only if
				// expansion succeeds.
				final Playlist playlist = currentPlaylist;
				String filename = null;

				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// A missing resource-id extra stays 0, and getStringArray raises
					// Resources.NotFoundException for that id.
					final int fileIds = intent
							.getIntExtra(
									"com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
									0);

					final int titleIds = intent
							.getIntExtra(
									"com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
									0);

					final int descriptionIds = intent
							.getIntExtra(
									"com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);

					final int trackTypeIds = intent
							.getIntExtra(
									"com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					filename = intent
							.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");

					// Only an empty filename turns saving off here; a null filename passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(filename)
							&& intent
									.getBooleanExtra(
											"com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist newPlaylist = null;

					// A cancel that arrives before the expansion starts ends it at once, with the
					// playlist id in the error broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);

							if (expander != null)
							{
								String[] fileResources = resources.getStringArray(fileIds);
								String[] titleResources = resources.getStringArray(titleIds);
								String[] descriptionResources = resources.getStringArray(descriptionIds);
								String[] trackTypeResources = resources.getStringArray(trackTypeIds);

								expander.artworkUrl = playlist.artworkUrl;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;

								// The four arrays are passed together to addTracks, and build
								// produces the new playlist, which keeps the old playlist's id,
								// title, artwork, author, description and genre.
								newPlaylist = expander.addTracks(fileResources,
										titleResources, descriptionResources,
										trackTypeResources).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING and not as an error.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (newPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null)
						{
							Intent newIntent = new Intent();

							newIntent
									.setAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

							newIntent.addCategory("android.intent.category.DEFAULT");

							currentPlaylist = newPlaylist;

							newIntent
									.putExtra(
											"com.galrimex.lagu.pop.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);

							sendBroadcast(newIntent);
						}

						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.SAVE"
					.equals(action))
			{
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;

				final String filename = intent
						.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.CANCEL"
					.equals(action))
			{
			}
		}
	}
}
