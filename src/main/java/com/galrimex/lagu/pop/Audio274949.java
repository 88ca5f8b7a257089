/*
 * Shows one playlist with player controls and keeps it in step with a bound playback service
 * (AudioService) and a bound audio cache service. The playlist is either built at once from
 * resource arrays, or requested from Audio274949_PlaylistManager, which loads, expands and saves
 * it and reports back through broadcasts that PlaylistManagerReceiver turns into a new playlist
 * and adapter. onStart binds the player and registers three receivers, and onStop undoes all of
 * it, so views and receivers exist only between those calls. Row taps and context-menu items
 * become play, pause, share, download, track-info or ringtone requests. Ringtone requests first
 * pass the write-settings check and then the storage permission request. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the local and the service playlist.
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

public class Audio274949
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000), sent to the playlist manager as
	 * the maximum age of a stored playlist.
	 */
	private static final long CACHE_EXPIRATION_MILLISECS = 1000L * 60L * 60L * 24L;
	/**
	 * The same file name goes with the load, expand and save requests, so all three work on one
	 * stored playlist.
	 */
	private static final String PLAYLIST_DATA_FILE = "Audio274949_playlist.json";
	/**
	 * Selected on the cache service as soon as that service connects.
	 */
	private static final String CACHE_DATA_FILE = "Audio274949_cache.dat";

	/**
	 * Static, so every instance shares one checker; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstLaunch = true;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; many paths skip work when
	 * the service is not bound.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	/**
	 * -1 means not yet resolved; onCreate fills it once, and share falls back to the app name it
	 * identifies.
	 */
	int sharingSourceId = -1;
	private int toolbarColor;
	/**
	 * Replaced by applyColors with the toolbar theme colour or the palette text swatch;
	 * inactiveColor starts equal and is then adjusted from it.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = activeColor;
	/**
	 * Stays -1 if the default display cannot be read.
	 */
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * True while the track info dialog is up; saved with the instance state so the dialog is
	 * refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;
	/**
	 * The track whose info dialog 3 is fetching; also saved, so a rotation during the fetch
	 * restarts it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Non-null only while a fetch runs; the fetch callbacks check it, so nulling it makes late
	 * results be dropped.
	 */
	TrackInfoTask trackInfoTask;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	/**
	 * Menu group of the ringtone request waiting for a permission (1 ringtone, 2 notification, 3
	 * alarm); -1 with pendingTrackPosition -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheRefreshTask cacheTask;
	private AudioCache cacheStatus;
	/**
	 * Set when the framework asks for a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables touch dialogs and views
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * One toast reused by showToast, so a new message replaces the text of the visible one.
	 */
	private Toast toast = null;
	/**
	 * Compared with a track URL by isNewHtml; a live stream whose URL equals it gets empty stats
	 * instead of a new fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Mirrors the track title text; saved and restored so the title survives recreation.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * True when the resource track list needs expanding by the playlist manager rather than being
	 * used as is.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * When set, the next service connection or adapter setup plays the first track; onCreate
	 * resets it to false.
	 */
	private boolean pendingScrollToCurrent;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick flips the current-time text between visible and invisible; started on Stopped,
	 * Preparing and Playing broadcasts and stopped on Paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends by itself when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) return;
			if (seekBar == null) return;
			int position = audioService.getPosition();
			// The service returns -1 when it has no position, and the time text then falls back to
			// 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder holding a reference to the service; the
			// cast fails for any other binder.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist check below, so the seek bar reflects the service state
			// even when no playlist is shown yet.
			refreshSeekBar();
			if ((playlist == null || isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist == null) {
				// No playlist yet.
			} else if (audioService == null) {
				// No audio service yet.
			} else {
				// Three cases: the service has no tracks, so it takes ours without autoplay; it
				// has another playlist, which is left playing; or it has ours, whose service
				// instance then replaces the local one so both share one current index.
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					// We don't have a playlist, get the one we're showing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (!playlist.isSamePlaylist(pl)) {
					// The loaded playlist is not the one we're showing.
					// Leave the service unchanged.
				} else {
					// Connect to the current playlist.
					playlist = pl;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// The adapter is pointed at the service's instance so the rows show its
					// current track.
					PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				if (pendingScrollToCurrent) {
					playTrackAt(0);
					pendingScrollToCurrent = false;
				}
			}
			// The indicators follow the stored modes, not the service's playlist modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same ServiceBinder cast as the player connection.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The cache data file can only be chosen once the service object is known, so it is
			// done here rather than at bind time.
			cacheService.selectFile(CACHE_DATA_FILE);
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio274949.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the cache status with the connection keeps no stale state from the old
			// service.
			cacheStatus = null;
		}
	};

	/**
	 * Code 50 matches the write-settings screen started from requestWriteSettingsPermission; if
	 * the right is now held, the saved request moves on to the storage-permission step, otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackPosition = -1;
			}
		}
		// Any other request code, and this one too, still reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			// Bad parameter.
		} else {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the shown playlist to the service and sends the play
					// action with the playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio274949.this, audioService.getClass());
					// Request immediate start by using the current track.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
					intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					startService(intent);
					// These two calls build analytics strings; their results are not used here.
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop only send the matching service action; nothing changes
					// locally until the state broadcast arrives.
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio274949.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio274949.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist the service moves tracks; otherwise only
				// the local cursor moves and the rows are redrawn, so the highlight changes
				// without sound.
				if (isPlayingCurrentPlaylist()) {
					// We're playing the current playlist.
					// Send the previous request to the service.
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio274949.this, audioService.getClass());
					startService(intent);
				} else if (playlist == null) {
					Toast.makeText(Audio274949.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				} else {
					// We're not playing the current playlist.
					// Go backwards in the playlist anyway.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.next) {
				// Mirrors previous: the service advances when it owns this playlist, otherwise the
				// local playlist advances with a manual reason.
				if (isPlayingCurrentPlaylist()) {
					// We're playing the current playlist.
					// Send the next request to the service.
					Intent intent = new Intent(audioService.getNextAction(), null,
						Audio274949.this, audioService.getClass());
					startService(intent);
				} else if (playlist == null) {
					Toast.makeText(Audio274949.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				} else {
					// We're not playing the current playlist.
					// Go forward in the playlist anyway.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; the toast text tells the user the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF on each
				// tap.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

	/**
	 * The item id carries the track position and the group id the action, as set in
	 * onCreateTrackMenu; for example menu.add(6, 3, ...) yields group 6 and id 3, which opens the
	 * info for track 3.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();
		// Position -1 is left to the base class.
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
			// Groups 14 and 15 both start the track at the chosen position.
			case 14:
				// Play now.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause.
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; otherwise the item is ignored.
					if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
						!playlist.isCurrentIndex(position))
					{
						// We're not playing this track, don't use the playlist.
					} else {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio274949.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop.
				if (audioService != null && playlist != null) {
					if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
						!playlist.isCurrentIndex(position))
					{
						// We're not playing this track, don't use the playlist.
					} else {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							Audio274949.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: {
				// Rewind.
				boolean rewound = false;
				if (audioService != null && playlist != null) {
					boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameAudio && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
				}
				// Rows are redrawn only when something was rewound.
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 4:
				// Share.
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String text = buildNowPlayingText(item2);
							// When the text is empty the share falls back to naming the app.
							if (text.length() == 0) {
								String name = AppNameResolver.getAppName(Audio274949.this, sharingSourceId);
								text = getString(R.string.listening_to, name);
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						} else {
							Toast.makeText(Audio274949.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio274949.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
				break;
			case 1:
				// Ringtone.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Notification sound.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Alarm sound.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(position);
					if (item3 != null) {
						item3.source.isLive();
						// Get the track info.
						pendingTrackItem = item3;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Save for offline use and play when ready.
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(position);
					// Missing, non-downloadable and live items are skipped without a message.
					if (item3 == null) {
						// No item at this position.
					} else if (!item3.isDownloadable()) {
						// Track is not downloadable.
					} else if (item3.source.isLive()) {
						// Track is live.
					} else {
						// A bound cache service takes the request directly; otherwise an intent
						// starts the cache service with the URL and the same autoplay choice as
						// the third argument.
						if (cacheService != null) {
							cacheService.download(item3.url, false, true);
						} else {
							// Request download of the track and autoplay when ready.
							Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item3.url);
							intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download without playing.
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(position);
					if (item3 == null) {
						// No item at this position.
					} else if (!item3.isDownloadable()) {
						// Track is not downloadable.
					} else if (item3.source.isLive()) {
						// Track is live.
					} else {
						if (cacheService != null) {
							cacheService.download(item3.url, false, false);
						} else {
							Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item3.url);
							intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download.
				if (playlist != null && cacheService != null) {
					AudioItem item3 = playlist.getItem(position);
					if (item3 != null) {
						cacheService.cancelDownload(item3.url);
					}
				}
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(position);
					if (item3 == null) {
						// No item at this position.
					} else {
						if (cacheService != null) {
							// Same direct-or-intent split as download, here asking the cache
							// service to delete the file.
							cacheService.deleteCachedFile(item3.url);
						} else {
							// Request deletion of the cached track.
							Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item3.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		// Unknown groups fall through to the base class.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate is expected to set the content view via setContentView(), so the finds
		// below see the audio layout.
		super.onCreate(savedInstanceState);

		// Set the toolbar text.
		setToolbarTitle(R.string.Audio274949_activity_title);

		// The music controls are inflated into the stub, and the stub is hidden if nothing was
		// inflated.
		ViewStub placeholder = (ViewStub )findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.music_controls);
			placeholder.setInflatedId(View.NO_ID);
			View view = placeholder.inflate();
			if (view == null) {
				// Couldn't inflate.
				placeholder.setVisibility(View.GONE);
			}
		}

		// Kept in fields because updatePlayPauseButtons toggles them later; the finds are skipped
		// if already set.
		if (playButton == null) {
			playButton = (ImageButton )findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton )findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must hold the recycler; there is no null check here.
		recyclerView = (RecyclerView )findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (sharingSourceId == -1) {
			sharingSourceId = AppNameResolver.getAppNameResId(Audio274949.this);
		}

		boolean taskRestoredTrackInfo = false;
		// Restores track-info, status and refresh-spinner state written by onSaveInstanceState
		// with the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was in progress, which also forces a fresh
			// playlist load below.
			taskRestoredTrackInfo = (pendingTrackItem != null);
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
		}

		pendingScrollToCurrent = false;

		// With the manager idle, an expandable list is requested from it and shown when the load
		// broadcast arrives; a plain list is built now from the resource arrays and shown at once.
		if (!Audio274949_PlaylistManager.isLoadingOrExpanding(Audio274949.this)) {
			// Nothing is already loading the playlist.
			// See if we can just use the static resource lists.
			playlistExpandable = Playlist.isExpandable(Audio274949.this,
				R.array.Audio274949_track_types, R.array.Audio274949_track_files);
			if (playlistExpandable) {
				// We have to either change to the expanded playlist or create a new one.
				needRefreshAction = true;
				// A track info dialog being shown or fetched passes 0 instead of one day as the
				// maximum age.
				long maxAge = (showingTrackInfo || taskRestoredTrackInfo) ? 0 : CACHE_EXPIRATION_MILLISECS;
				loadPlaylistIfStale(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio274949.this);
				// The same cache key is used in expandPlaylist, so both builds describe the same
				// playlist.
				builder.key = "Audio274949/playlist_755048_495624_274949";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio274949_track_files,
                    R.array.Audio274949_track_titles,
                    R.array.Audio274949_track_descriptions,
                    R.array.Audio274949_track_types);
				resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupRecyclerAdapter();
			}
		} else {
			// PlaylistManager is already loading the default or expanded playlist, so wait.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(Audio274949.this, R.array.Audio274949_track_types,
					R.array.Audio274949_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is only shown while the manager is expanding, not while it is merely
			// loading.
			if (Audio274949_PlaylistManager.isExpanding(Audio274949.this)) {
				showRefreshSpinner();
			}
		}
		// Hardware volume keys then change the music stream while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no palette swatch, so colours come from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view, dialog 3 the progress dialog shown while info loads.
		final Audio274949 self = this;
		Dialog result = null;
		switch (id) {
		case 2:
			// Track Info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						// Both closing paths clear the flag so the dialog is not rebuilt after
						// recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			{
				// Wait for track info to load.
				ProgressDialog dialog = new ProgressDialog(self);
				result = dialog;
				String message = self.getString(R.string.getting_track_info);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				// Cancelling stops the task and forgets the item; removeDialog makes the next
				// showDialog(3) build a fresh dialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Set other options menu items.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAsAction);
				if (item != null) {
					item.setShowAsAction(showAsAction);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Hide the menu item.
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered only for expandable lists, and a spinner
		// requested earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		// The list position is saved first, then the manager is asked to expand the playlist
		// again.
		case R.id.refresh:
			handled = true;
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(Audio274949.this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		// The shuffle cases leave handled false, so the base class also sees the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					Audio274949.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.share: {
			handled = true;
			String text = "";
			// With no track on the service the text describes this playlist's current item;
			// otherwise it is built from the service's title and, when the item allows it, its
			// URL.
			if (audioService == null || !audioService.hasTrack()) {
				// Compose a now-listening message for the current track in
				// the Audio274949 playlist.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					text = buildNowPlayingText(item2);
				}
			} else {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					String message = getString(R.string.listening_to, trackTitle);
					text = message;
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.url;
				}
			}
			if (text.length() == 0) {
				String name = AppNameResolver.getAppName(Audio274949.this, sharingSourceId);
				text = getString(R.string.listening_to, name);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and track state are saved on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each field is shown with its heading and divider when it has text and hidden with both
		// when empty, so absent fields leave no gaps.
		if (id == 2) {
			// Track Info
			if (!showingTrackInfo || trackInfoView == null) {
				// Not showing track info.
			} else {
				// Set the title.
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// A missing title still shows a fixed message rather than hiding the field.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						view.setText(getString(R.string.track_has_no_title));
					} else {
						view.setText(trackInfoTitle);
					}
				}
				// Set the artist.
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				View head = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				// Set the album.
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				head = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				// Set the year.
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				head = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				// Set the shoutcast.
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				head = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				// Set the description.
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				head = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text is laid out; scrolling
							// earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 is what starts the fetch: live streams get stream statistics,
			// assets are read from the asset store, and other tracks are read remotely.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				// No pending track info.
				if (handler != null) {
					// With nothing to fetch the dialog is removed through the handler, after this
					// prepare call has returned.
					handler.post(new Audio274949$19(this));
				}
			} else if (item.source.isLive()) {
				// Get live stream metadata.
				String metadataUri = item.url;
				// A URL equal to lastBadHtml, or a null URL, is not fetched again; the info is
				// shown with empty stats.
				boolean isNew = isNewHtml(metadataUri);
				if (!isNew) {
					// Same stream data as the bad one before.
					showTrackInfo(item, TrackResult.empty());
				} else {
					// New stream data to get.
					pendingTrackItem = item;
					HtmlFetchTask.Callback callback = new Audio274949$16(this, item);
					HtmlFetchTask task = new HtmlFetchTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.url});
				}
			} else {
				// Get asset or remote track info.
				pendingTrackItem = item;
				TrackInfoCallback callback = new Audio274949$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String assetUri = item.url;
						// Asset tracks are relative to the playlist folder; for example folder
						// "music" and url "a.mp3" open "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetUri = folder + "/" + assetUri;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(assetUri);
						task.execute(new AssetFileDescriptor[]{descriptor});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio274949$18(this, item));
						}
					}
				} else {
					UrlInfoTask task = new UrlInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.url});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu items that match the stored modes each time the
		// menu opens.
		MenuItem item = (MenuItem)menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
	{
		// The request code is the menu group passed to requestPermissions, so 1, 2 and 3 map to
		// ringtone, notification and alarm; a refused or cancelled request arrives with empty
		// results and does nothing.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setRingtoneOf(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setRingtoneOf(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setRingtoneOf(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// The pending request is cleared on every outcome, including codes handled by the base
		// class.
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to a visible state an expanded list is re-expanded, and a saved one is
		// reloaded if older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio274949_PlaylistManager.getStatus(Audio274949.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(CACHE_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause sets this back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys match those read in onCreate; the scroll offset is taken from the dialog's scroll
		// view only while the dialog is shown.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The stream type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; bindRequested stops a second bind before the connection callback
		// arrives.
		if (!serviceBound && !bindRequested) {
			// Bind to the player service.
			bindRequested = true;
			Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null,
				Audio274949.this, AudioService.class);
			// PLAYER_TYPE 0 is the same value sent with the play intent in onClick.
			intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		// The three receivers are created and registered only when absent, matching the
		// unregistering in onStop.
		if (audioReceiver == null) {
			// Create and register a broadcast receiver.
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Updates the seek bar here as well, since the service may already be connected.
		refreshSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio274949_PlaylistManager.isSavingOrExpanding(Audio274949.this)) {
				savePlaylist();
			}
		}
		// Any cache refresh is cancelled so it does not outlive the visible screen.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Clearing the cached views makes the next start look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch)
	{
		// -1 means no toolbar swatch; the controls background changes only for a real swatch,
		// while the text colours are updated either way.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Builds the per-track menu; each item's group is the action and its id the track
		// position, which onContextItemSelected reads back.
		if (playlist == null) {
			// No playlist yet.
		} else if (!playlist.isValidIndex(position)) {
			// Bad context menu position.
		} else {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// The ringtone item appears only on devices with telephony; setRingtoneOf checks
				// this again.
				if (hasTelephony()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			}
			if (audioService != null) {
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
			}
			if (item != null && item.isDownloadable() && !item.source.isLive()) {
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_download);
				if (cacheService != null) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			// Bad position.
		} else {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String name = getString(R.string.Audio274949_activity_title);
		return name;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray(){
		// The class names of possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Check if we can go up to the parent category activity.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the request, then either acts at once when storage permission is held or asks for
	 * it; the request code is the menu group, so onRequestPermissionsResult knows which sound type
	 * to set.
	 */
	private void requestStoragePermission(int menuGroup, int position)
	{
		pendingPermissionType = menuGroup;
		pendingTrackPosition = position;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale a dialog explains first, and only the positive
			// button goes on to the system request; every other choice clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show dialog box telling user why permission is needed.
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User doesn't want to change to the permission.
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio274949.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							default:
								// User canceled the dialog box.
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// User canceled the dialog box.
							pendingPermissionType = -1;
							pendingTrackPosition = -1;
						}
					}
				);
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					menuGroup);
				// The callback method gets the result of the request.
			}
		} else {
			// Permission already held: the sound is set now and the pending fields are cleared.
			switch (menuGroup) {
			case 1:
				setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * SEQUENTIAL and unknown modes use the plain shuffle icon with the inactive tint; SHUFFLE only
	 * changes the tint to the active colour and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The manager decides from the age whether the stored playlist is still usable; its answer
	 * arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio274949.PlaylistManager.action.LOAD", null,
			Audio274949.this, Audio274949_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Fills the track info fields for a stream and its server statistics. */
	private void fillStreamTrackInfo(AudioItem item, TrackResult stats)
	{
		// Stats count as present only when they are not the shared empty object; for title "Radio"
		// and song "Tune" the title becomes "Radio", two line separators, then "Tune".
		if (stats != null && stats != TrackResult.empty()) {
			String separator = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The statistics text has five lines: status online if streamStatus is nonzero else
			// offline, current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(stats.streamStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(stats.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(stats.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
				.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams have no artist, album or year, so those fields are emptied and hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and item first so other callbacks drop their results, then on the handler
	 * thread removes the progress dialog, fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult stats)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/** Shows the pause button while this playlist is playing, else the play button. */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only while playing and the service owns this playlist; in
		// every other case the play button is shown.
		boolean inPlaylist = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (inPlaylist) {
				// Show pause button when playing a track from the play list.
				playButton.setVisibility(View.GONE);
			} else {
				// Show play button when not playing a track from the play list.
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (inPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Publishes a builder-made playlist to the manager, passes the resource array ids and file
	 * name, and asks for a save after expansion; the result arrives as an EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		// Send an intent to tell the service to expand the playlist.
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio274949.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio274949_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio274949/playlist_755048_495624_274949";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio274949_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio274949_track_files);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio274949_track_titles);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio274949_track_descriptions);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio274949_track_types);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		// Make sure the expanded playlist gets saved.
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until the EXPANDED or the ERROR_EXPANDING broadcast hides it.
		showRefreshSpinner();
	}

	private boolean isNewHtml(String htmldata)
	{
		// Null is never new; any other value is new unless it equals lastBadHtml.
		boolean result = htmldata != null && !htmldata.equals(lastBadHtml);
		return result;
	}

	/**
	 * Records the request and explains why settings access is needed; the positive button opens
	 * the system write-settings screen for this app's package with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int menuGroup, int position)
	{
		pendingPermissionType = menuGroup;
		pendingTrackPosition = position;
		// Show dialog box telling user why permission is needed.
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// User doesn't want to change to the permission.
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
						startActivityForResult(intent, 50);
						// User is returned to activity. Permission check done in method onActivityResult.
						break;
					default:
						// User canceled the dialog box.
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// User canceled the dialog box.
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
			}
		);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both exist and the service's playlist is the same playlist as the one
		// shown.
		boolean same = (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
		return same;
	}

	private void refreshSeekBar()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			// No seek bar in the layout.
		} else if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
		} else {
			seekBar.setEnabled(true);
			if (!audioService.hasTrack()) {
				seekBar.setProgress(0);
			} else {
				int duration = audioService.getDuration();
				// The bar range is the track duration, so progress values are positions in the
				// same unit.
				seekBar.setMax(duration);
				// Set the track title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				// Update the progress.
				int position = audioService.getPosition();
				// -1 from the service means no position and shows 0:00; the same rule applies to
				// the duration below.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// Set the track duration text.
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				// Start the progress updates.
				if (!audioService.isPlaying()) {
					// Nothing to do.
				} else {
					// Starts the once-a-second updater, which keeps itself going while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			// Start responding to slider drags.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public final void onProgressChanged(SeekBar seekBar, int newPosition,
					boolean startedByUser)
				{
					// Only user drags seek, and the service seeks only when it plays this
					// playlist; the time text follows the drag either way.
					if (!startedByUser) {
						// Wasn't triggered by the user.
					} else {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(newPosition);
							}
							setCurrentTimeText(TimeFormatter.format(newPosition));
						}
					}
				}
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Update the play/pause buttons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// Send an intent to tell the service to save the playlist.
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio274949.PlaylistManager.action.SAVE", null,
			Audio274949.this, Audio274949_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		// The manager reads the playlist from its static holder, so it is set before the save
		// request is sent.
		Audio274949_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setupRecyclerAdapter()
	{
		if (recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist, which keeps
			// the recycler's adapter instance.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio274949));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the saved list position.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if (pendingScrollToCurrent && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist, since && binds tighter than
				// ||.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingScrollToCurrent = false;
			}
		}
	}

	/** Makes the audio service use the newly loaded playlist, keeping its current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			// With no service playlist the new one is handed over directly, with its index
			// unchanged.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// When the service list differs from the shown one but is the same playlist as the
				// new one, the service's current track is carried over: first by index, and if
				// that index no longer holds the playing item, by item and then by URL; for
				// example an item at 5 in the old list found at 7 in the new one gives index 7.
				if (!serviceList.isEqualTo(playlist)) {
					// A service playlist unrelated to both lists is left alone.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						// Playlist not based on this one or the latest
						// replacement of this one. Keep the current service
						// playlist.
						return;
					}
					// This is the latest version of the playlist on the service.
					// See if we should keep the same current index.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSameTrack(serviceList.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						// Carry over the current track from the old list.
						AudioItem item = audioService.getCurrentItem();
						if (item == null) {
							currentIndex = -1;
						} else {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(item.url);
							}
						}
					}
					// An index of -1 or outside the new list leaves the new list's index as it
					// was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so the rows show it correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileOnDisk(String url)
	{
		// False when the cache service is unbound or the URL is null or empty.
		return cacheService != null && url != null && url.length() > 0
			&& new File(cacheService.getFilePath(url)).exists();
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// Without a title the URL alone is used; with one, artist, album and year that have
			// text are added in brackets, so title "Song", artist "A" and album "B" give "Song (A,
			// B)", and the URL follows when the item shows it.
			if (title == null || title.length() <= 0) {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.url;
				}
			} else {
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.showsUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			}
		}
		// Text is wrapped in the listening-to string resource; empty text stays empty.
		String message = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return message;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// Shuffle mode is set on the local list and, when switching on, the local list is shuffled
		// at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Has the playlist been changed?
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode is stored by enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null) {
			// Repeat goes through the service's setter but is set directly on the local list; the
			// name is stored for getRepeatMode.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode= mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void applyColors(int textSwatch)
	{
		// -1 means no palette text swatch, so the active colour comes from the toolbar theme; the
		// inactive colour is derived from the active one whenever that theme resolves.
		if (textSwatch == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = textSwatch;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view2 = (TextView)findViewById(R.id.track_title);
		if (view2 != null) {
			view2.setTextColor(activeColor);
		}
		view2 = (TextView)findViewById(R.id.time_current);
		if (view2 != null) {
			view2.setTextColor(activeColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start with the inactive tint; updateShuffleIndicator
		// and updateRepeatIndicator switch them later.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view2 = (TextView)findViewById(R.id.time_total);
		if (view2 != null) {
			view2.setTextColor(activeColor);
		}
	}

	private void setTotalTimeText(String time)
	{
		// The view is found on first use and kept.
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText changes even when the title view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager == null) {
			// No layout manager yet.
		} else {
			int position = 0;
			// The first fully visible row is stored; -1, when no row is fully visible, stores 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index != -1) {
				position = index;
			}
			// Save the current list position and selected track.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Playback state and current track are stored next to the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showRefreshSpinner()
	{
		// With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshMenuItem == null) {
			startProgressWhenReady = true;
		} else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any deferred request so a later menu creation does not start the spinner.
		startProgressWhenReady = false;	
	}

	private void setRingtoneOf(int position, int type)
	{
		// Each failure case shows a toast naming the sound type: no mounted external storage, no
		// playlist or item, a live stream, or a ringtone on a device without telephony.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The external storage was not accessible even though we got permission.
			String string = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type));
			Toast.makeText(Audio274949.this, string, Toast.LENGTH_LONG).show();
		} else {
			if (playlist == null) {
				Toast.makeText(Audio274949.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(Audio274949.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				} else if (item.source.isLive()) {
					String string = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type));
					Toast.makeText(Audio274949.this, string, Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					// Ringtones can't be set on devices without telephony.
					Toast.makeText(Audio274949.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
				} else {

					// Request the ringtone be set.
					Intent intent = new Intent(Audio274949.this, SetRingtoneService.class);
					intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}

		}
	}

	private String getRingtoneTypeName(int type)
	{
		String string = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			string = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			string = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			string = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return string;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored preference wins and defaults to SEQUENTIAL; valueOf throws on an unknown
		// stored name, and the playlist and service fallbacks are used only when the preferences
		// cannot be read.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup as getShuffleMode, keyed on REPEAT_MODE and defaulting to OFF.
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void playTrackAt(int position)
	{
		if (playlist != null) {
			// The local current index moves even when there is no adapter item to play.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so a position outside its range gives nothing and no
		// play request.
		AudioItem selection = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (selection == null) {
			// Nothing at this position.
		} else {
			if (audioService != null) {
				// The service takes this playlist and is asked to play the given index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio274949.this, audioService.getClass());
				intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", position);
				startService(intent);
				// Force the track title to refresh.
				trackTitleView = null;
				// When bound, the seek bar is refreshed now; otherwise the play intent itself is
				// used to bind, and onServiceConnected refreshes later.
				if (serviceBound) {
					// We are already bound to the service, skip the reconnect.
					refreshSeekBar();
				} else {
					// Connect to the service.
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if (message == null || message.length() <= 0) {
			// Bad parameter.
		} else {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both handlers given here treat any result other than the positive button, and a cancel, as a
	 * refusal that clears the pending request.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android M the settings right is not checked and is treated as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony()
	{
		boolean telephone = true;
		// With no telephony manager the device counts as having telephony; otherwise a phone type
		// of NONE means none.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			telephone = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return telephone;
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName += "_event";
		return eventName;
	}

	/**
	 * Refreshes the cache state of every playlist row on a background thread and redraws the rows
	 * on the main thread if anything changed; the activity field must be set before execute.
	 */
	final class CacheRefreshTask
		extends AsyncTask<Object, Object, Boolean>
	{
		Audio274949 activity;
		Playlist list;
		AudioService service;

		// Executed on the main thread, so the background work uses one playlist and service.
		@Override
		protected final void onPreExecute() {
			list = activity.playlist;
			service = activity.audioService;
		}

		@Override
		protected final void onCancelled() {
		}

		// Executed on the main thread.
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged list leaves the rows as they are.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		// Executed on a background thread.
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			// Without a playlist or a bound cache service nothing changes and the result is false.
			if (list == null || activity.cacheService == null) {
				// Nothing to update.
			} else {
				// Update the cache status values of the playlist items.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				// Without the player service only saved marks are checked; with it, queued
				// downloads start and the PLAYING, STREAMING and PAUSED states are updated as
				// well.
				if (service == null) {
					// Don't involve the audio service in the operation.
					int size = list.size();
					changed = false;
					for (int position = 0; position < size; ++position) {
						// Cancellation is checked before each item, so a cancel stops the loop
						// between items.
						if (isCancelled()) {
							break;
						} else {
							AudioItem item = list.getItem(position);
							if (item == null) {
								// Bad item.
							} else {
								// Unmark saved items whose cached file is gone.
								String url = item.url;
								if (activity.cacheService.contains(url)) {
									CacheItem cacheItem = activity.cacheService.getItem(url);
									// The saved mark is kept only when unused files are deleted
									// and the file exists; for example with deleteUnused false
									// every saved item is unmarked.
									if (cacheItem.saved && !(deleteUnused && activity.isCachedFileOnDisk(url))) {
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Involve the audio service in the operation.
					boolean currentPlaylist = list.isSamePlaylist(service.getPlaylist());
					// For another playlist the current item is the empty item, so isCurrent stays
					// false for every row.
					AudioItem currentItem = currentPlaylist ? service.getCurrentItem() :
						AudioItem.empty();
					int size = list.size();
					changed = false;
					for (int position = 0; position < size; ++position) {
						if (isCancelled()) {
							break;
						} else {
							AudioItem item = list.getItem(position);
							if (item == null) {
								// Bad item.
							} else {
								String url = item.url;
								boolean isCurrent = item.isSameTrack(currentItem);
								if (activity.cacheService.contains(url)) {
									CacheItem cacheItem = activity.cacheService.getItem(url);
									// Unmark saved items whose cached file is gone.
									if (cacheItem.saved && !(deleteUnused && activity.isCachedFileOnDisk(url))) {
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
									// Download queued files if necessary.
									CacheItem.CacheState state = cacheItem.state;
									// Queued items start downloading only when the policy allows
									// it and the item is downloadable and not live.
									if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !item.source.isLive()) {
											activity.cacheService.download(item.url, false, false);
										}
									} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
									{
										// Rows still marked playing or streaming that are not the
										// service's current track are set to STOPPED.
										if (currentPlaylist && isCurrent) {
											// Don't stop the playing track.
										} else {
											// Mark the previously playing file as stopped.
											activity.cacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								// The current track's state follows the service: streaming,
								// playing or paused; a stopped service leaves it unchanged.
								if (currentPlaylist && isCurrent) {
									if (service.isPlaying()) {
										if (service.isStreaming()) {
											activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											// Set the track to the playing state.
											activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (service.isPaused()) {
										// Set the track to the paused state.
										activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Indicate whether the items changed.
			Boolean result = new Boolean(changed);
			return result;
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
					String string = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
					intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or names no known state.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(string);
					switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no-track
						// placeholder.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the playing row is marked.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String serviceStatus = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
					// An empty text shows the placeholder; text that arrives after playback
					// stopped clears a title that is not the placeholder.
					if (serviceStatus == null || serviceStatus.length() == 0) {
						serviceStatus = getString(R.string.no_track);
					} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						// Clear the status text once playback has stopped.
						serviceStatus = "";
					}
					setTrackTitle(serviceStatus);
				} else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
					// Errors replace the track title.
					String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Show the error to the user.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A download asked for with autoplay plays its track once the file is in the cache.
			if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
				int position = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
				if (position >= 0) {
					playTrackAt(position);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both the success and the error action are recognised, and nothing is done for
			// either.
			if ("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone was set.
			} else if ("com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action)) {
				// There was an error setting the ringtone.
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded list becomes the shown playlist with the
	 * stored modes, a missing list triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old shown list; a service with no list also counts.
				boolean playingCurrentPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio274949_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Get the new playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service playlist is synced before the adapter is set up, so pending
					// autoplay in setupRecyclerAdapter sees the updated service.
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back through the manager; the expanded case
					// relies on the save-after-expand extra instead.
					savePlaylist();
					if (playingCurrentPlaylist) {
						// Update the playlist on the audio service too.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Update the seek bar.
					refreshSeekBar();
					// Starts the blinker when the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored list, so the manager is asked to build the expanded one.
				expandPlaylist();
			} else if ("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio274949_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Get the new playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrentPlaylist) {
						// Update the playlist on the audio service too.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even if no playlist was delivered.
				hideRefreshSpinner();
			} else if ("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
				if (status == null) {
					// No error status.
				} else {
					// valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default: {
						break;
					}
					}
				}
			}
		}
	}
}
