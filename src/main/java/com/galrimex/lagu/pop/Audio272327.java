/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls.
 * Playback is driven by sending intents to AudioService, while a bound connection to the same
 * service is used to read its position, state and playlist. The playlist is built straight from
 * resource arrays in onCreate, or, when Playlist.isExpandable says so, it is loaded and expanded
 * by Audio272327_PlaylistManager, whose broadcasts hand the result back through that manager's
 * static current playlist. onStart binds the player and cache services and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so service-driven updates only arrive
 * between those two calls. Shuffle and repeat modes persist in one preferences file and the list
 * position in another, while a long press on a track opens a context menu for ringtone export,
 * sharing, caching and a track info dialog.
 */
package com.galrimex.lagu.pop;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio272327 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Key given to every PlaylistExpander built here, both in onCreate and in expandPlaylist, so a
	 * playlist built from the resource arrays and one expanded by the manager carry the same key.
	 */
	final static String PLAYLIST_KEY = "Audio272327/playlist_755048_495624_272327";
	/**
	 * File named in every load, expand and save intent sent to the playlist manager, so a playlist
	 * saved after expanding is the one a later load reads back.
	 */
	private static final String PLAYLIST_FILENAME = "Audio272327_playlist.json";
	/**
	 * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list scroll position goes to
	 * the activity's own getPreferences store instead.
	 */
	private static final String PREFS_FILENAME = "com.galrimex.lagu.pop.AudioActivity";
	/**
	 * Each of these three codes is both a media type and the permission request code, which lets
	 * onRequestPermissionsResult map a grant back to RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM. They must stay distinct from each other and from
	 * GOTO_REQUEST_STORAGE_FOR_SETTINGS.
	 */
	private static final int MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it to resume
	 * a pending ringtone export.
	 */
	private static final int GOTO_REQUEST_STORAGE_FOR_SETTINGS = 50;
	private static boolean debugEnabled = true;
	private static AndromoActivity.ParentChecker androidActivityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO is the progress dialog shown while
	 * metadata is fetched, and DIALOG_TRACK_INFO shows the result once showTrackInfo has filled
	 * the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// context menu group ids
	private static final int MENU_SELECT_1 = 1;
	/**
	 * The item id of each context menu entry carries the track index, so these group ids only need
	 * to be unique among themselves for onContextItemSelected to pick the action.
	 */
	private static final int MENU_SELECT_2 = 2;
	private static final int MENU_SELECT_3 = 3;
	private static final int MENU_SELECT_4 = 4;
	private static final int MENU_SELECT_6 = 6;
	private static final int MENU_SELECT_11 = 11;
	private static final int MENU_SELECT_12 = 12;
	private static final int MENU_SELECT_13 = 13;
	private static final int MENU_SELECT_14 = 14;
	private static final int MENU_SELECT_15 = 15;
	private static final int MENU_SELECT_16 = 16;
	private static final int MENU_SELECT_17 = 17;
	private static final int MENU_SELECT_18 = 18;
	private static final int MENU_SELECT_19 = 19;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * cacheServiceBound turns true only once the connection arrives, while cacheBindRequested
	 * turns true as soon as bindService is called, so onStop unbinds even when the connection
	 * never came up.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Texts shown by the track info dialog. They live on the activity and are saved in
	 * onSaveInstanceState so onPrepareDialog can refill a rebuilt dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While non-null it is saved as a Parcelable, and after
	 * recreation it makes onCreate pass a max age of 0 to the playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewBadHtml. When it equals a live track's URL, onPrepareDialog skips the
	 * HTML fetch and shows empty stream info at once.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, present only while needRefreshAction is set. startProgressWhenReady
	 * records a refresh animation asked for before the menu existed, and onCreateOptionsMenu
	 * starts it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. Both the OK and cancel handlers of
	 * that dialog clear it, and onCreate reads it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCache serviceConnectionCache;
	/**
	 * Views looked up lazily by the setters below. onStop nulls trackTitleView and seekBar so the
	 * next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView progressView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the resource id returned by AppNameResolver.getAppNameResId, fetched once in onCreate
	 * while still -1, and later passed to AppNameResolver.getAppName for the fallback share text.
	 */
	int defaultTint = -1;
	/**
	 * Pending ringtone export kept across the asynchronous permission dialogs and the settings
	 * screen: the media type code and the track index. Both are -1 when nothing is pending, and
	 * every outcome resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * activeTint colors the transport icons, texts and any indicator that is switched on, and
	 * inactiveTint colors indicators that are off. applyToolbarColors recomputes both from the
	 * theme or the toolbar swatch.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceStarted marks a bindService call already made, even before onServiceConnected sets
	 * serviceBound. onStart checks it so it does not bind twice, and onStop checks it so a pending
	 * bind is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase flag toggled by the blink runnable on every tick.
	 */
	private boolean blinkOn = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Takes the service instance from the binder's reference and reconciles playlists, so that the
	 * activity and the service agree on which playlist and index are current.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service holding this playlist, or one not loaded yet, starts the blink timer, so
			// the elapsed-time label blinks while playback is paused.
			if ((playlist == null || isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// An empty service receives this activity's playlist, without autoplay. A service
			// already holding the same playlist is kept, and the activity adopts that object so
			// both share one current index. A service playing some other playlist is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					// use audioService's playlist to keep the current index in sync
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter playlistAdapter =
						((PlaylistAdapter) recyclerView.getAdapter());
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(audioPlaylist);
					}
				}
				if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
			// Indicators are refreshed here because the modes may fall back to the service's
			// values once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared here. audioService keeps its last reference until onDestroy, so
		// checks against null still see the old instance.
		@Override public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}

	};
	/**
	 * Once bound, points the cache service at this activity's cache file and starts a
	 * CacheSyncTask. That task reconciles each track's cache state with the player in the
	 * background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The prefix selects a cache file used only by this activity.
			audioCacheService.selectFile("Audio272327_" + "cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272327.this;
			cacheSyncTask.execute();
		}

		@Override public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			serviceConnectionCache = null;
		}

	};
	/**
	 * On each tick, flips the elapsed-time label between visible and invisible. The timer is
	 * started when playback is paused and stopped on playing, preparing or stopped states. onStop
	 * also stops it and leaves the label visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override public final void run() {
			if (progressView != null) {
				if (blinkOn) {
					progressView.setVisibility(View.VISIBLE);
				} else {
					progressView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn ? true : false;
			}
		}

	});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops on its own
	 * after a pause or stop. updateSeekBar and the Playing state start it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 from the service means none is known; the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Describe a track as "title (artist, album, year)"
	 */
	private String describeTrack(final AudioItem track) {
		// The result starts empty, so with no track, or with a track that has neither a title nor
		// a URL, the method returns an empty string.
		String shareText = "";
		if (track != null) {
			final String title = track.title;
			// An untitled track falls back to its bare URL, with no parenthesis and without a
			// second copy of the URL.
			if (title == null || title.length() <= 0) {
				final String source = track.url;
				if (source != null && source.length() > 0) {
					shareText = track.url;
				} else {
					shareText = "";
				}
			} else {
				final String artist = track.artist;
				final String album = track.album;
				final String year = track.year;
				final boolean artistKnown = artist != null && artist.length() > 0;
				final boolean albumKnown = album != null && album.length() > 0;
				final boolean yearKnown = year != null && year.length() > 0;
				// Missing parts are dropped together with their commas. For example, title "Song",
				// no artist, album "Live" and year "1999" give "Song (Live, 1999)". With no
				// artist, album or year the text is just "Song".
				if (artistKnown || albumKnown || yearKnown) {
					shareText = title + " (";
					if (artistKnown) {
						shareText += artist;
						if (albumKnown) {
							shareText += ", " + album;
						}
						if (yearKnown) {
							shareText += ", " + year;
						}
					} else if (albumKnown) {
						shareText += album;
						if (yearKnown) {
							shareText += ", " + year;
						}
					} else if (yearKnown) {
						shareText += year;
					}
					shareText += ")";
				} else {
					shareText = title;
				}
				// Tracks that ask for their URL to be shown get it appended after a space.
				if (track.showsUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += track.url;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format string. Empty text stays empty so
		// callers can substitute the app name instead.
		shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
		return shareText;
	}

	/**
	 * Records the pending request first, because the permission dialog, the rationale dialog and
	 * onRequestPermissionsResult all finish later and read the type and track from the fields.
	 * With permission already granted, it exports at once and clears the pending state.
	 */
	private void exportWithStoragePermission(final int mediaType, final int trackIndex) {
		permissionRequestType = mediaType;
		permissionRequestTrack = trackIndex;
		final int permission =
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			final boolean showRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog appears when the platform asks for an explanation. Its OK
			// button requests the permission using the stored type as the request code, and any
			// other button or a cancel drops the pending export.
			if (showRationale) {
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {

							@Override public final void onClick(final DialogInterface dialogInterface,
														  final int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio272327.this,
											new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, permissionRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override public final void onCancel(final DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}

						}
				);
			} else {
				// The media type doubles as the request code, so the result callback knows which
				// kind of sound to export.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
			}
		} else {
			// Storage permission has already been granted
			switch (mediaType) {
				case MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE:
					exportRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
					exportRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM_SOUND:
					exportRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns an array of class names as strings
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() {
		final boolean ready = androidActivityHelper.check(this, "material");
		return ready;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the latter
	 * falls back to expandPlaylist.
	 */
	private void startPlaylistLoad(final long maxAge) {
		final Intent playlistIntent = new Intent(
			"com." + 
				"galrimex.lagu.pop" + ".Audio272327" + ".PlaylistManager" + ".action.LOAD", null,
			this, Audio272327_PlaylistManager.class);
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// use maxAge = 0 to force a refresh
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Looks the view up once and caches it. A layout without the view just skips the update.
	 */
	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the index on the activity's playlist, hands that playlist to the service and sends a
	 * play intent carrying TRACK_INDEX. Nothing is sent until the service is connected and the
	 * adapter holds an item at that index.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = pa != null ? (AudioItem) pa.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com." + 
				"galrimex.lagu.pop" + ".extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar read the new title from
			// the service, because it only sets the title when this view is null.
			trackTitleView = null;
			// After a disconnect the service is bound again; onServiceConnected then refreshes the
			// seek bar. Otherwise the seek bar is refreshed at once.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String time) {
		if (progressView == null) {
			progressView = (TextView) findViewById(R.id.time_current);
		}
		if (progressView != null) {
			progressView.setText(time);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the display name used in the error toasts. Only the three RingtoneManager types are
	 * accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String typeTitle;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeTitle = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeTitle = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeTitle = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeTitle;
	}

	private void setTrackTitle(final String title) {
		// The text is stored even when the view is missing, so it still reaches the saved instance
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays in the playlist manager
	 * service. The result comes back as a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
	 * status ERROR_EXPANDING, and either one stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent(
			"com." + 
				"galrimex.lagu.pop" + ".Audio272327" + ".PlaylistManager" + ".action.EXPAND", null,
			getApplicationContext(), Audio272327_PlaylistManager.class);
		// The expander uses the current persisted shuffle and repeat modes. Its built playlist is
		// published as the manager's current playlist before the intent is sent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_KEY;
		expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio272327_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio272327_track_files);
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio272327_track_titles);
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio272327_track_descriptions);
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio272327_track_types);
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which is why the
		// EXPANDED handler does not save it again.
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter for the current playlist, and later calls swap the new
	 * playlist into the existing adapter. The saved scroll position is restored in both cases.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio272327));
			} else {
				final PlaylistAdapter playlistAdapter =
					((PlaylistAdapter) recyclerView.getAdapter());
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// restore the list position saved in savePlaylistState()
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// The position comes from savePlaylistState and defaults to the top when none has
				// been saved.
				final int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// "sync" this playlist with service's playlist
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences shared = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		// The stored name is converted with Enum.valueOf, which throws for a name that is not a
		// RepeatMode constant. The playlist or service value is only consulted when the
		// preferences object itself is null.
		Playlist.RepeatMode mode =
			shared != null ? Playlist.RepeatMode.valueOf
				(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode :
				(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences shared = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		// Same lookup as getRepeatMode, but for shuffle, stored under the key PLAYLIST_MODE and
		// defaulting to SEQUENTIAL.
		Playlist.ShuffleMode mode =
			shared != null ? Playlist.ShuffleMode.valueOf
				(shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode :
				(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// save the first visible item position so the list can return to it
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no item is fully visible; the top of the list is saved instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate used throughout: service messages and service controls apply only when the service
	 * holds the same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23, changing ringtones needs the user to grant write-settings on a system
		// screen. Earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
		// counts as no phone.
		if (telephonyManager != null) {
			final int deviceType = telephonyManager.getPhoneType();
			switch (deviceType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					return false;
				default:
					return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Expands the refresh item's action view. When the menu has not been created yet, the request
	 * is remembered and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// the menu is not ready yet; start once it is created
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only while the service plays this
		// activity's playlist; for any other playlist play is shown even while audio runs.
		final boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A URI counts as cached only when the cache service is bound and the file at its cache path
	 * exists on disk.
	 */
	private static boolean isCachedFile(final Audio272327 activity, final String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
			&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service plays this playlist. Otherwise it stays
			// disabled, so a foreign playlist's position never shows here.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when the title view was dropped by
					// playTrackAt or onStop. Otherwise the broadcast text already shown is kept.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second refresh; progressUpdater keeps itself going while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override public final void onProgressChanged(final SeekBar seekBar, final int progress,
																  final boolean fromUser) {
						// Only user drags seek. The service is asked to seek only when it plays
						// this playlist, but the label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override public final void onStartTrackingTouch(final SeekBar seekBar) {}

					@Override public final void onStopTrackingTouch(final SeekBar seekBar) {}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The activity's playlist is set as the manager's current playlist before the SAVE intent is
	 * sent to the manager.
	 */
	private void savePlaylistToFile() {
		final Intent playlistIntent = new Intent(
			"com." + 
				"galrimex.lagu.pop" + ".Audio272327" + ".PlaylistManager" + ".action.SAVE", null,
			this, Audio272327_PlaylistManager.class);
		playlistIntent.putExtra("com." + 
			"galrimex.lagu.pop" + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio272327_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Hands the loaded playlist to the service, keeping its current track where possible.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Installs newPlaylist in the service, carrying over the service's playback state and,
		// where it can be found, its current track. A service that has no playlist simply receives
		// the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service list equals the activity's playlist, the index search is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// the service plays something else; leave it alone
						return;
					}
					// The service's own index is trusted only while it still points at the track
					// the service is playing. Otherwise the playing track is searched in the new
					// list, first as an item and then by URL. For example, a service playing track
					// X at index 3 whose list was reordered finds X at its new index in
					// newPlaylist.
					int playingIndex = servicePlaylist.getCurrentIndex();
					if (playingIndex == -1 ||
						!AudioItem.isSameTrack(
							servicePlaylist.getItem(playingIndex),
							audioService.getCurrentItem())) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							playingIndex = newPlaylist.indexOf(currentTrack);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUrl(currentTrack.url);
							}
						} else {
							playingIndex = -1;
						}
					}
					// An index of -1 or an out-of-range index leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Negative indexes are ignored, so a click that yields no position plays nothing.
	 */
	@Override public final void onTrackClick(final int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called to create a context menu for a list item after a long touch on the item.
	 */
	@Override public final void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
		// The header shows the track title, or a generic title when the item is null. Each entry
		// uses the track index as its item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_SELECT_6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// ringtones only make sense on devices with a phone
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_SELECT_1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_SELECT_2, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_SELECT_3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SELECT_4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Cache entries appear only for downloadable tracks that are not live streams, and
			// cancel only while the cache service is bound.
			if (track != null && track.isDownloadable() && !track.source.isLive()) {
				menu.add(MENU_SELECT_11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_SELECT_12, trackIndex, 0, R.string.audio_context_menu_download);
				if (audioCacheService != null) {
					menu.add(MENU_SELECT_13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				menu.add(MENU_SELECT_15, trackIndex, 0, R.string.audio_context_menu_play_download);
				menu.add(MENU_SELECT_19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(MENU_SELECT_14, trackIndex, 0, R.string.audio_context_menu_play);
			// Pause and stop are offered only for the current track of the playlist the service is
			// playing.
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex)) {
				menu.add(MENU_SELECT_16, trackIndex, 0, R.string.audio_context_menu_pause);
				menu.add(MENU_SELECT_17, trackIndex, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null) {
				menu.add(MENU_SELECT_18, trackIndex, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	/**
	 * Returning from the write-settings screen: if the grant now holds and an export is pending,
	 * the export continues with the storage permission step. Otherwise the pending export is
	 * dropped. super is always called.
	 */
	@Override protected void onActivityResult(final int requestCode, final int resultCode,
											  final Intent data) {
		if (requestCode == GOTO_REQUEST_STORAGE_FOR_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					exportWithStoragePermission(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play hands the playlist to the service and sends the index of its current item, or 0
			// when there is no playlist, with player type 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com." + 
						"galrimex.lagu.pop" + ".extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com." + 
						"galrimex.lagu.pop" + ".extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, the request goes to the service. Otherwise
				// only the local current index moves, and the list is redrawn so its highlight
				// follows.
				if (isPlayingCurrentPlaylist()) {
					final Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override public boolean onContextItemSelected(final MenuItem item) {
		boolean consumed = true;
		final int trackIndex = item.getItemId();
		// An item id of -1 is not one of the track entries, since onCreateTrackMenu only adds
		// entries for valid indexes, so the item goes to the superclass.
		if (trackIndex == -1) {
			consumed = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case MENU_SELECT_1:
					// Each ringtone-type export takes two steps. Without write-settings access the
					// system settings screen is offered first, and then
					// exportWithStoragePermission checks storage access before SetRingtoneService
					// is started.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							exportWithStoragePermission(MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE,
								trackIndex);
						} else {
							requestWriteSettingsPermission(
								MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
						}
					}
					break;
				case MENU_SELECT_2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							exportWithStoragePermission(
								MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND,
								trackIndex);
						} else {
							requestWriteSettingsPermission(
								MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND,
								trackIndex);
						}
					}
					break;
				case MENU_SELECT_3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							exportWithStoragePermission(
								MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM_SOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(
								MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM_SOUND, trackIndex);
						}
					}
					break;
				// Shares a plain text description of the long-pressed track. When describeTrack
				// yields nothing, a listening_to text built from the app name is shared instead.
				case MENU_SELECT_4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								String shareText = describeTrack(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
										AppNameResolver.getAppName(this, defaultTint));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
				// decide what to fetch.
				case MENU_SELECT_6:
					if (playlist != null) {
						final AudioItem trackToShow = playlist.getItem(trackIndex);
						if (trackToShow != null) {
							trackToShow.source.isLive();
							trackInfoItem = trackToShow;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Download and play. The autoplay flag makes AudioCacheServiceReceiver play the
				// track once the cache reports it downloaded or already cached.
				case MENU_SELECT_11:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						// live streams can't be cached
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							// With the cache service bound, it is called directly with force off
							// and autoplay on. Otherwise a DOWNLOAD intent starts the service with
							// the same URL and autoplay flag.
							if (audioCacheService != null) {
								audioCacheService.download(track.url, false, true);
							} else {
								final Intent downloadIntent = new Intent("com." + 
									"galrimex.lagu.pop" + ".AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com." + 
									"galrimex.lagu.pop" + ".extra.FROM_URI", track.url);
								downloadIntent.putExtra("com." + 
									"galrimex.lagu.pop" + ".extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case MENU_SELECT_12:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (audioCacheService != null) {
								final boolean force = false;
								final boolean autoplay = false;
								audioCacheService.download(track.url, force, autoplay);
							} else {
								final Intent downloadIntent = new Intent("com." + 
									"galrimex.lagu.pop" + ".AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com." + 
									"galrimex.lagu.pop" + ".extra.FROM_URI", track.url);
								downloadIntent.putExtra("com." + 
									"galrimex.lagu.pop" + ".extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancel works only through a bound cache service; there is no intent fallback.
				case MENU_SELECT_13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.url);
						}
					}
					break;
				// Play and play-download both go through playTrackAt.
				case MENU_SELECT_14:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_SELECT_15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the current track of the playlist the service is
				// playing, and both clear autoplay first.
				case MENU_SELECT_16:
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case MENU_SELECT_17:
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Restart does not start playback. For the current track it seeks the service to
				// 0, and with the cache bound it resets the stored progress for the track's URI to
				// 0. The list is redrawn when either change was made.
				case MENU_SELECT_18:
					if (audioService != null && playlist != null) {
						final boolean preparePaused =
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						boolean prepared = false;
						if (preparePaused) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							prepared = true;
						}
						if (audioCacheService != null) {
							final String fromUri = playlist.getUri(trackIndex);
							audioCacheService.setProgress(fromUri, 0);
							prepared = true;
						}
						if (prepared) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removes the cached copy, directly when the cache service is bound and otherwise
				// through a DELETE intent.
				case MENU_SELECT_19:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.url);
							} else {
								final Intent deleteIntent = new Intent("com." + 
									"galrimex.lagu.pop" + ".AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com." + 
									"galrimex.lagu.pop" + ".extra.FROM_URI", track.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Unknown groups return the superclass result directly instead of the consumed
				// flag.
				default:
					return super.onContextItemSelected(item);
			}
		}
		return consumed;
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio272327_activity_title);
		// Inflates the transport controls into the stub. Setting NO_ID lets the inflated root keep
		// the id from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The list uses a vertical LinearLayoutManager; fixed size tells RecyclerView that item
		// changes do not resize the list itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTint == -1) {
			defaultTint = AppNameResolver.getAppNameResId(this);
		}
		boolean showInfoTrack;
		// Restores the track info texts, the pending fetch and the refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored in-progress fetch counts the same as a shown dialog for the reload
			// decision below.
			showInfoTrack = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showInfoTrack = false;
		}
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. On a fresh start the refresh action is offered only for
		// expandable playlists, and the animation resumes if an expansion is running.
		pendingPlaylistRefresh = false;
		if (Audio272327_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio272327_track_types, R.array.Audio272327_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio272327_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Expandable playlists go through the manager, which keeps a cached file. A max age of
			// 86400000 ms, that is 24 hours, reuses a file younger than that.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio272327_track_types, R.array.Audio272327_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// force a reload while track info is being shown
				startPlaylistLoad(!showingTrackInfo && !showInfoTrack ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// without any service round trip.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_KEY;
				final Playlist.PlaylistExpander loaded = expander.withResources(this,
					R.array.Audio272327_track_files, R.array.Audio272327_track_titles,
					R.array.Audio272327_track_descriptions, R.array.Audio272327_track_types);
				loaded.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				setupRecyclerAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the theme's toolbar colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * A color of -1 leaves the controls' background as it is. The tint is passed on, where -1
	 * again means the theme color.
	 */
	@Override protected void onToolbarSwatchReady(final int color, final int activeTint) {
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout linearLayout =
				(LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(activeTint);
	}

	private void applyToolbarColors(final int toolbarSwatch) {
		// The active tint comes from the swatch when one is given. Otherwise it comes from the
		// theme named by the toolbar_theme attribute, and when that attribute is missing, the
		// current activeTint is kept.
		if (toolbarSwatch == -1) {
			final int toolbarThemeId =
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeTint = ThemeUtils.getColorFromTheme(
					ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			activeTint = toolbarSwatch;
		}
		// The inactive tint starts equal to the active one and is dimmed by ThemeUtils only when a
		// toolbar theme is present.
		inactiveTint = activeTint;
		final int toolbarThemeId =
			ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
		}
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(activeTint);
		}
		final TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(activeTint);
		}
		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start in the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint for modes that are on.
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeTint);
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	/**
	 * Managed dialogs are created once per id and cached by the framework, and onPrepareDialog
	 * fills them each time they are shown. removeDialog drops the cached progress dialog so the
	 * next request builds a new one.
	 */
	@Override protected Dialog onCreateDialog(final int which) {
		Dialog dialog;
		switch (which) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override public final void onClick(final DialogInterface dialog, final int i) {
									showingTrackInfo = false;
								}

							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override public final void onCancel(final DialogInterface dialogInterface) {
									showingTrackInfo = false;
								}

							}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Cancelling the progress dialog cancels the running fetch and forgets the
					// track, so no late callback opens the info dialog.
					@Override public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

	/**
	 * Initialize the contents of the Audio activity's standard options menu.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		// The share item is always shown as an action. The refresh item is kept only when
		// needRefreshAction is set, and a refresh animation requested earlier starts once the item
		// exists.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running metadata fetch, and drops the service reference that onStop leaves in
	 * place.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			// Each repeat item is consumed only when a playlist exists; without one, the
			// superclass handles it.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Without a loaded track in the service, the share text describes the playlist's
				// current item. With one, it uses the service's title, skipping the no_track
				// placeholder, and appends the URL when the item shows it. Empty text falls back
				// to the app name.
				if (audioService == null || audioService.hasTrack() == false) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				} else {
					final String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.url;
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						AppNameResolver.getAppName(this, defaultTint));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			// The shuffle items apply the mode without a toast but leave consumed false, so the
			// superclass also receives the selection.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				consumed = false;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so setupRecyclerAdapter can scroll back to it later.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override protected void onPrepareDialog(final int which, final Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		TextView textContent;
		View lineContent;
		View headingContent;
		switch (which) {
			case DIALOG_TRACK_INFO:
				// The info view is filled only while showingTrackInfo is set. Each optional
				// section shows its heading, separator line and text only when its value is
				// non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Set title
					textContent = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textContent != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textContent.setText(trackInfoTitle);
						} else {
							textContent.setText(getString(R.string.track_has_no_title));
						}
					}
					// Set artist
					headingContent = trackInfoView.findViewById(R.id.artist_heading);
					lineContent = trackInfoView.findViewById(R.id.artist_line);
					textContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingContent != null) {
							headingContent.setVisibility(View.VISIBLE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.VISIBLE);
						}
						if (textContent != null) {
							textContent.setText(trackInfoArtist);
							textContent.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingContent != null) {
							headingContent.setVisibility(View.GONE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.GONE);
						}
						if (textContent != null) {
							textContent.setVisibility(View.GONE);
						}
					}
					// Set album
					headingContent = trackInfoView.findViewById(R.id.album_heading);
					lineContent = trackInfoView.findViewById(R.id.album_line);
					textContent = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingContent != null) {
							headingContent.setVisibility(View.VISIBLE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.VISIBLE);
						}
						if (textContent != null) {
							textContent.setText(trackInfoAlbum);
							textContent.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingContent != null) {
							headingContent.setVisibility(View.GONE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.GONE);
						}
						if (textContent != null) {
							textContent.setVisibility(View.GONE);
						}
					}
					// Set year
					headingContent = trackInfoView.findViewById(R.id.year_heading);
					lineContent = trackInfoView.findViewById(R.id.year_line);
					textContent = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingContent != null) {
							headingContent.setVisibility(View.VISIBLE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.VISIBLE);
						}
						if (textContent != null) {
							textContent.setText(trackInfoYear);
							textContent.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingContent != null) {
							headingContent.setVisibility(View.GONE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.GONE);
						}
						if (textContent != null) {
							textContent.setVisibility(View.GONE);
						}
					}
					// Set status
					headingContent = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineContent = trackInfoView.findViewById(R.id.shoutcast_line);
					textContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingContent != null) {
							headingContent.setVisibility(View.VISIBLE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.VISIBLE);
						}
						if (textContent != null) {
							textContent.setText(trackInfoShoutcast);
							textContent.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingContent != null) {
							headingContent.setVisibility(View.GONE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.GONE);
						}
						if (textContent != null) {
							textContent.setVisibility(View.GONE);
						}
					}
					// Set description
					headingContent = trackInfoView.findViewById(R.id.description_heading);
					lineContent = trackInfoView.findViewById(R.id.description_line);
					textContent = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingContent != null) {
							headingContent.setVisibility(View.VISIBLE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.VISIBLE);
						}
						if (textContent != null) {
							textContent.setText(trackInfoDescription);
							textContent.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll offset is applied in a posted runnable because the dialog
							// has not been laid out yet at this point.
							if (scrollView != null) {
								// restore the saved scroll offset once laid out
								scrollView.post(new Runnable() {

									@Override public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if (headingContent != null) {
							headingContent.setVisibility(View.GONE);
						}
						if (lineContent != null) {
							lineContent.setVisibility(View.GONE);
						}
						if (textContent != null) {
							textContent.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Chooses a fetch by track kind. Live streams get an HTML metadata fetch unless their
			// URL matches lastBadHtml, assets are read through an asset file descriptor, and other
			// tracks are read from their URL. Every path ends in showTrackInfo or an error
			// runnable.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem trackToShow = trackInfoItem;
				if (trackToShow != null) {
					final boolean isLive = trackToShow.source.isLive();
					if (isLive) {
						if (isNewBadHtml(trackToShow.url)) {
							trackInfoItem = trackToShow;
							final HtmlFetchTask.Callback callback = new Audio272327MetadataCallback(this, trackToShow);
							final HtmlFetchTask prepareTask =
								new HtmlFetchTask(callback);
							trackInfoTask = prepareTask;
							prepareTask.execute(new String[]{trackToShow.url});
						} else {
							showTrackInfo(trackToShow, TrackResult.empty());
						}
					} else {
						trackInfoItem = trackToShow;
						final TrackInfoCallback callback = new Audio272327TrackInfoCallback(this, trackToShow);
						// The asset path is the playlist folder joined with the URL. For example,
						// folder "audio" and URL "a.mp3" give "audio/a.mp3", and a null or empty
						// folder uses the URL alone.
						if (trackToShow.isAsset()) {
							final AssetInfoTask prepareTask = new AssetInfoTask(callback);
							trackInfoTask = prepareTask;
							try {
								final String assetUrl = trackToShow.url;
								final String folder = playlist != null ? playlist.folder : null;
								final String path = folder != null && !"".equals(folder) ?
									folder + "/" + assetUrl : assetUrl;
								prepareTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (final IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio272327ShowTrackRunnable(this, trackToShow));
								}
							}
						} else {
							final UrlInfoTask prepareTask = new UrlInfoTask(callback);
							trackInfoTask = prepareTask;
							prepareTask.execute(new String[]{trackToShow.url});
						}
					}
				} else if (mainHandler != null) {
					// With no track to fetch, the error runnable is posted to the main handler.
					mainHandler.post(new Audio272327ErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the main handler, so the dialog
	 * calls run on the thread that created the handler.
	 */
	void showTrackInfo(
			final AudioItem trackToShow, final TrackResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

						@Override public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// TrackResult.empty() is compared by identity. A real result appends
							// the song title after a blank line, for example "Radio" + two line
							// breaks + "Song", and builds a multi-line status text from the
							// listener counts and bitrate. A streamStatus of 0 reads as offline.
							if (result != null && result != TrackResult.empty()) {
								final String nl = System.getProperty("line.separator");
								if (result.getSongTitle().length() > 0) {
									trackInfoTitle =
										trackToShow.title + nl + nl + result.getSongTitle();
								} else {
									trackInfoTitle = trackToShow.title;
								}
								trackInfoShoutcast =
									(result.streamStatus != 0 ? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + nl +
										getString(R.string.metadata_current_listeners,
											result.currentListeners, result.uniqueListeners) + nl +
										getString(R.string.metadata_peak_listeners,
											result.peakListeners) + nl +
										getString(R.string.metadata_max_listeners,
											result.maxListeners) + nl +
										getString(R.string.metadata_bitrate, result.bitrate);
							} else {
								trackInfoTitle = trackToShow.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are always blank on this path. The
							// description comes from the track, and the scroll position starts at
							// the top.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = trackToShow.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewBadHtml(trackToShow.url);
						}

					}
			);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * one when SHUFFLE is chosen.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			// don't shuffle the same playlist twice
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !current.hasSameOrder(playlist) : true)) {
				current.shuffle();
			}
		}
		// The indicator is updated, the mode persisted and a toast shown only for a non-empty
		// text. Menu callers pass null, so they get no toast.
		updateShuffleIndicator(mode);
		final SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only retints the icon. SEQUENTIAL, like any other value, resets the drawable
			// and applies the inactive tint.
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator, and persists the
	 * mode under REPEAT_MODE. A toast appears only when a text is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain repeat
			// icon and differ only in tint, active for ALL_TRACKS and inactive for OFF.
			switch (mode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Records the pending export, then explains the need for write-settings access. OK opens the
	 * system screen for this package, and its result returns to onActivityResult under
	 * GOTO_REQUEST_STORAGE_FOR_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int mediaCategory,
												final int trackIndex) {
		permissionRequestType = mediaCategory;
		permissionRequestTrack = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {

					@Override public final void onClick(final DialogInterface dialogInterface, final int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
									"package:com." + "galrimex.lagu.pop"));
								startActivityForResult(intent, GOTO_REQUEST_STORAGE_FOR_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override public final void onCancel(final DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}

				}
		);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener onClickListener,
									  final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		// Each time the menu opens, checks the shuffle and repeat items that match the persisted
		// modes, so the menu reflects changes made with the indicator buttons.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(final int requestMediaType,
													 final String[] permissions,
													 final int[] grantResults) {
		switch (requestMediaType) {
			case MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE:
				// if the request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestMediaType, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes passed to the superclass.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Runs only for expandable playlists. An EXPANDED status expands the playlist again, and SAVED
	 * reloads the file when it is more than a day old; any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio272327_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance, which onPause clears again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The track being fetched is saved only while a fetch is pending; onCreate treats its
		// presence as a reason to force a fresh load.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is shown. Otherwise no offset is saved,
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// These keys must match the names onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart() {
		super.onStart();
		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither a connection nor a pending bind exists. onServiceConnected and
		// the cache connection then finish the setup.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent startIntent = new Intent(
				"com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com." + 
				"galrimex.lagu.pop" + ".extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// Set as soon as the bind is requested, so onStop can release a bind that never
			// connected.
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null. onStop unregisters and nulls them, so each
		// start registers exactly one of each.
		if (audioCacheServiceReceiver == null) {
			final IntentFilter cacheFilter =
				new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		// The playback receiver listens for state changes, now-playing text, position changes,
		// track changes and errors.
		if (audioServiceReceiver == null) {
			// AudioService messages
			final IntentFilter audioFilter =
				new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			// SetRingtoneService messages
			final IntentFilter ringtoneFilter =
				new IntentFilter("com." + 
					"galrimex.lagu.pop" + ".SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com." + 
				"galrimex.lagu.pop" + ".SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		// The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
		// error broadcasts.
		if (playlistManagerReceiver == null) {
			// PlaylistManager messages
			final IntentFilter playlistFilter =
				new IntentFilter(
					"com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
				"com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
				"com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
				"com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
				"com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// The seek bar stays disabled until the service connects and calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272327_activity_title);
	}

	/**
	 * Writes an expandable playlist back to its file unless the manager is already saving or
	 * expanding. It then cancels the cache sync, stops the blink with the label left visible,
	 * unbinds both services and unregisters every receiver.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio272327_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so repeated taps replace its text instead of queueing more
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A null URI is never new. Any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(final String baseUri) {
		return baseUri != null && !baseUri.equals(lastBadHtml);
	}

	/**
	 * Exports a track as a ringtone, notification or alarm sound through SetRingtoneService, with
	 * a toast for each case that cannot proceed.
	 */
	private void exportRingtone(final int trackIndex, final int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				final AudioItem track =
					playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					final boolean liveStream = track.source.isLive();
					// Live streams cannot become sounds and are refused with a toast.
					if (liveStream) {
						final String typeTitle = getRingtoneTypeName(ringtoneType);
						final String message =
							getString(R.string.unable_to_set_live_stream, typeTitle);
						Toast.makeText(Audio272327.this, message, Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// A ringtone needs phone service, while notification and alarm sounds are
						// allowed on any device. The service receives the item, the playlist
						// folder and the RingtoneManager type.
						final Intent ringtoneIntent =
							new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com." + 
							"galrimex.lagu.pop" + ".SetRingtoneService" + ".AUDIO_ITEM", track);
						ringtoneIntent.putExtra("com." + 
								"galrimex.lagu.pop" + ".SetRingtoneService" + ".AUDIO_FOLDER",
							playlist.folder);
						ringtoneIntent.putExtra("com." + 
								"galrimex.lagu.pop" + ".SetRingtoneService" + ".RINGTONE_TYPE",
							ringtoneType);
						startService(ringtoneIntent);
					} else {
						// A ringtone requested on a device without phone service gets this toast
						// instead.
						Toast.makeText(
							Audio272327.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(Audio272327.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio272327.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeTitle = getRingtoneTypeName(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeTitle);
			Toast.makeText(Audio272327.this, message, Toast.LENGTH_LONG).show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!("com." + 
				"galrimex.lagu.pop" + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
				("com." + 
					"galrimex.lagu.pop" + ".SetRingtoneService.ERROR").equals(action);
			}
		}

	}

	/**
	 * Handles the playlist manager's broadcasts: it adopts a loaded or expanded playlist, expands
	 * when loading fails, and stops the refresh animation when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, against the old playlist. A
				// connected service with no playlist also counts as current, while no service at
				// all does not.
				boolean isCurrent = true;
				if (audioService == null || audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSamePlaylist(Audio272327.this.playlist)) {
					isCurrent = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's playlist becomes the activity's playlist, with the persisted
				// repeat and shuffle modes applied over whatever it carried.
				final Playlist playlist = Audio272327_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio272327.this.playlist = playlist;
					Audio272327.this.playlist.repeatMode = repeatMode;
					Audio272327.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio272327.this.playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back to the file with the modes applied.
					savePlaylistToFile();
					// When the service held the old playlist, or none, it is given the new one as
					// well.
					if (isCurrent) {
						audioService.setPlaylist(Audio272327.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service holding this playlist starts the blink at once.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable in the saved file, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, without writing it back, because the
				// expand request already asked the manager to save. The refresh animation stops
				// whether or not a playlist arrived.
				boolean isCurrent = true;
				if (audioService == null || audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSamePlaylist(Audio272327.this.playlist)) {
					isCurrent = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio272327_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio272327.this.playlist = playlist;
					Audio272327.this.playlist.repeatMode = repeatMode;
					Audio272327.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio272327.this.playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrent) {
						audioService.setPlaylist(Audio272327.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.galrimex.lagu.pop.Audio272327.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is converted with Enum.valueOf. Only ERROR_EXPANDING has an
				// effect, stopping the refresh animation.
				final String statusTo =
					intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
				if (statusTo != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusTo);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives both the DOWNLOADED and the ALREADY_IN_CACHE broadcasts.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			// a download asked for with autoplay plays its track once the file is in the cache
			if (playlist != null
				&& intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
				final int trackIndex =
					playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
				// A URI not found in the playlist gives a negative index and plays nothing.
				if (trackIndex >= 0) {
					playTrackAt(trackIndex);
				}
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Mirrors service broadcasts into the transport controls and the list.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Ignore service messages unless it's our active playlist
			if (isPlayingCurrentPlaylist()) {
				if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
					intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					// The state name is converted with Enum.valueOf, so it must match a
					// PlaybackState constant.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the service's title, shows the pause button, stops the
						// blink and resets the bar and label to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null && progressView != null) {
								blinkHelper.stop();
								progressView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// The seek bar may have been dropped by onStop, so it is looked up again
						// before being reset.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null && progressView != null) {
								blinkHelper.stop();
								progressView.setVisibility(View.VISIBLE);
							}
							// After a stop, any real title is blanked; the no_track placeholder is
							// left as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// updateSeekBar sets the bar's range and restarts the once-a-second
						// updates.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && progressView != null) {
								blinkHelper.stop();
								progressView.setVisibility(View.VISIBLE);
							}
							break;
						// A pause shows the play button and starts blinking the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						default:
							break;
					}
					// The list is redrawn after every state change so the row indicators follow
					// the player.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are applied only while a seek bar is cached; a missing
					// SEEK_POSITION extra reads as 0.
					if (seekBar != null) {
						final int position =
							intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String metadata = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string. While the service is stopped and a
					// real title is shown, incoming text is replaced with an empty title.
					if (metadata == null || metadata.length() == 0) {
						metadata = getString(R.string.no_track);
					} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						metadata = "";
					}
					setTrackTitle(metadata);
				} else if (!"com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the service's message when one is given;
					// TRACK_CHANGED matches no branch.
					final String errorMessage =
						intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute, and read from the background thread during
		 * doInBackground.
		 */
		Audio272327 activity;

		/**
		 * Walks the playlist and corrects each cached track's saved flag and playback state
		 * against the player and the disk, stopping early when cancelled. The result is true when
		 * any indicator changed, and onPostExecute uses it to decide on a redraw.
		 */
		@Override protected final Object doInBackground(final Object[] params) {
			boolean indicatorUpdated;
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean cleanupOldFiles = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrent =
						playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current track, so no track in this list matches it.
					final AudioItem currentTrack =
						isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = playlist.size();
					indicatorUpdated = false;
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String fromUri = track.url;
							boolean showsFromUri = track.isSameTrack(currentTrack);
							if (activity.audioCacheService.contains(fromUri)) {
								final CacheItem cacheItem =
									activity.audioCacheService.getItem(fromUri);
								// The saved flag is cleared unless both the cache setting is
								// enabled and the file exists. With the setting disabled, every
								// saved flag is cleared; with it enabled, only tracks whose file
								// is gone lose the flag.
								if (cacheItem.saved
									&& !(cleanupOldFiles && Audio272327.isCachedFile(activity, fromUri))) {
									activity.audioCacheService.setSaved(fromUri, false);
									indicatorUpdated = true;
								}
								final CacheItem.CacheState fromState = cacheItem.state;
								// A queued item starts downloading only when auto-download is on
								// and the track is downloadable and not live.
								if (autoDownload && fromState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isLive()) {
										final boolean force = false;
										final boolean autoplay = false;
										activity.audioCacheService.download(track.url,
											force, autoplay);
									}
								} else if (fromState == CacheItem.CacheState.PLAYING ||
									fromState == CacheItem.CacheState.STREAMING) {
									// A playing or streaming state left on a track the service is
									// not playing is reset to STOPPED.
									if (!isCurrent || !showsFromUri) {
										activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.STOPPED);
										indicatorUpdated = true;
									}
								}
							}
							// The track the service is playing gets STREAMING or PLAYING, or
							// PAUSED while paused. A stopped service leaves its state unchanged.
							if (isCurrent && showsFromUri) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.STREAMING);
										indicatorUpdated = true;
									} else {
										activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.PLAYING);
										indicatorUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri,
										CacheItem.CacheState.PAUSED);
									indicatorUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a connected player, only the saved flags are corrected.
					final int itemCount = playlist.size();
					indicatorUpdated = false;
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String fromUri = track.url;
							if (activity.audioCacheService.contains(fromUri)
								&& activity.audioCacheService.getItem(fromUri).saved
								&& !(cleanupOldFiles && Audio272327.isCachedFile(activity, fromUri))) {
								activity.audioCacheService.setSaved(fromUri, false);
								indicatorUpdated = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					final AudioCacheService service = activity.audioCacheService;
				}
				indicatorUpdated = false;
			}
			return new Boolean(indicatorUpdated);
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled, something changed and the list
		 * still exists.
		 */
		@Override protected final void onPostExecute(final Object result) {
			final Boolean indicatorUpdated = (Boolean) result;
			if (!isCancelled() && indicatorUpdated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
