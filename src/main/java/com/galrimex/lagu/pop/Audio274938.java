/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors their state in play/pause buttons, a seek bar, time labels and a
 * track list. Loading and expanding the playlist happen in a separate manager service, whose
 * results come back as broadcasts; PlaylistManagerReceiver installs the new playlist and passes it
 * to the playback service. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so the controls are live only between those calls.
 * Long-press menu entries are routed by group id through onContextItemSelected to sharing,
 * track-info dialogs, downloads, playback control and setting a track as a phone sound after
 * permission checks. Shuffle and repeat choices persist in shared preferences and are pushed to
 * both the local and the service playlist.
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
import android.support.v7.app.AlertDialog;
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

/**
 * Listens to clicks on the control buttons itself, and serves as the adapter's row-tap and
 * row-context-menu listener, so list rows call back into onTrackClick and onCreateTrackMenu.
 */
public class Audio274938 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list position and playback
	 * state go to getPreferences(0) instead, which is a separate per-activity file.
	 */
	private static final String APP_PREFERENCES = "com.galrimex.lagu.pop.AudioActivity";
	/**
	 * Written by saveListPosition; only this key is read back, in refreshTrackList, to restore the
	 * scroll position.
	 */
	private static final String LIST_POSITION_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	/**
	 * Same key for the expander in onCreate and in expandPlaylist, so the directly built playlist
	 * and the expanded one share one identity.
	 */
	private static final String PLAYLIST_KEY_BASE = "Audio274938/playlist_755048_495624_274938";
	/**
	 * Playlist file name that the manager service is given for LOAD, SAVE and EXPAND requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio274938_playlist.json";
	private static final String CACHE_FILENAME = "Audio274938_cache.dat";
	/**
	 * These three codes serve as both permission request codes and context-menu group ids:
	 * onCreateTrackMenu adds groups 1 to 3 and onContextItemSelected passes the group straight
	 * through as the request code.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when it returns.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow.
	 */
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	private static boolean sFirstResume = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; used by
	 * isParentReachable.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Read in isDifferentFromLastHtml and carried across recreation through the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Name resource id resolved once in onCreate; -1 means not resolved yet. Used for the share
	 * text fallback.
	 */
	int appId = -1;

	/**
	 * Hold the chosen sound type and row while permission dialogs or the settings screen are open;
	 * -1 means nothing pending, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	private int toolbarColor;
	private View trackInfoView;
	/**
	 * Last text put in the title label; kept even when the view is absent, saved across
	 * recreation, and compared against the no_track string by the receivers.
	 */
	private String statusText;

	/**
	 * True while the track info dialog should be shown; both dialog buttons clear it so it is not
	 * reopened after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
	 * parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * When true, the next service connection or track-list refresh starts track 0 and clears the
	 * flag; onCreate clears it.
	 */
	private boolean pendingRefresh;
	private Playlist playlist;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind that has not connected yet is still
	 * released.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Same pair for the cache service: cacheBindRequested is set at bindService, cacheServiceBound
	 * on connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Set when the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Created anew on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * One reused toast, so quick mode toggles replace the shown text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item; progressWhenReady
	 * records a refresh animation asked for before that item existed.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	/**
	 * Null until the menu is created, and also when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls, and again when the toolbar swatch
	 * arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the playlist must come from the manager service (loaded from the saved file or
	 * expanded) instead of being built directly from resource arrays; chooses the onCreate branch
	 * and drives onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private AudioCache cacheSyncState;
	/**
	 * Blink phase flipped on every blinker tick.
	 */
	private boolean displayCurrentTime = false;
	private int displayRotation = -1;
	/**
	 * Created on the thread that builds the activity, so task callbacks can post dialog work back
	 * to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Once connected, adopts the service's playlist when it holds the same one, otherwise gives
	 * the service ours, and then refreshes seek bar and mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance itself, so calls below go
			// straight to the service object.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Seek bar is refreshed now that the service is known; it stays disabled unless the
			// service is playing this activity's playlist.
			updateSeekBar();

			// A paused service starts the blinking time label right away instead of waiting for the
			// next state broadcast.
			if ((playlist == null || isPlayingPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}
			// A non-empty service playlist that is the same playlist replaces the local one, so
			// activity and service then share a single object and the service's current index and
			// state show in the list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over of a playlist to the service in this class resets
						// startIndex and turns auto play off.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh deferred until the service existed starts the first track now.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators come from the saved preferences rather than the service, so they match
			// what the menu shows.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection selects this screen's cache file, then starts a CacheSyncTask to reconcile
	 * cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Selected before the sync task runs, so its lookups read this screen's cache file.
			cacheService.selectFile(CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio274938.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Sync state is dropped along with the connection.
			cacheSyncState = null;
		}
	};

	// Toggles the current time label on every tick
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (displayCurrentTime) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				// Flipped after it is applied: with the flag false the first tick hides the label
				// and the next one shows it again.
				displayCurrentTime = !displayCurrentTime;
			}
		}
	});

	/**
	 * Polls the service once a second; it reposts itself only while the service reports playing,
	 * so the loop ends by itself after a pause or stop. updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text as the title, then artist, album and year in brackets, then the url if the
	 * item shows it. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". With no title the url alone is used; with nothing at all the result is "" rather
	 * than a formatted string.
	 */
	private String buildListeningText(AudioItem item) {
		String id;
		if (item != null) {
			id = item.title;
			if (id != null && id.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					id += " (";
					// Without an artist, album leads the brackets; with neither, the year stands
					// alone.
					if (hasArtist) {
						id += artist;
						if (hasAlbum) id += ", " + album;
						if (hasYear) id += ", " + year;
					} else if (hasAlbum) {
						id += album;
						if (hasYear) id += ", " + year;
					} else if (hasYear) {
						id += year;
					}
					id += ")";
				}
				// The url is added after the brackets, separated by one space.
				if (item.showsUrl()) {
					if (id.length() > 0) id += " ";
					id += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) id = item.url;
				else id = "";
			}
		} else {
			id = "";
		}
		return id.length() > 0 ? getString(R.string.listening_to, id) : "";
	}

	/**
	 * Records the request, then acts at once if storage permission is held; otherwise asks for it,
	 * with an explanation dialog first when the system advises one. A later grant is handled in
	 * onRequestPermissionsResult using the recorded row.
	 */
	private void requestWriteStorageThenSet(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter; both hold the same code,
							// set at the top of this method.
							ActivityCompat.requestPermissions(Audio274938.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				// Asked directly when no explanation is advised.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Request codes map one to one onto RingtoneManager sound types.
			switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Handled on the spot, so nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is younger than the given
	 * age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0.
	 */
	private void refreshPlaylist(long maxPlaylistAgeMillis) {
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.LOAD", null, this, Audio274938_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and any stream data; artist, album and year are set
	 * empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackResult trackResult) {
		// Compared by reference, so only null or the very object returned by TrackResult.empty()
		// counts as no stream data.
		if (trackResult != null && trackResult != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackResult.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song title "Tune" give "Radio", a blank line,
				// then "Tune".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Non-zero streamStatus reads as online; the counts and bitrate follow, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(trackResult.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a fetch ends; clears the task and pending item first so a later recreation does
	 * not restart the fetch, then does the dialog work on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// removeDialog discards the progress dialog, so the next request builds a new
					// one and onPrepareDialog starts a new fetch.
					removeDialog(PROGRESS_DIALOG);
					setTrackInfo(audioItem, trackResult);
					// A fresh dialog starts at the top; the saved scroll only matters when the
					// dialog is restored after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * False for a null url or one equal to lastBadHtml; onPrepareDialog uses this to decide
	 * whether to fetch HTML for a live stream.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only while the cache service is bound and a file exists at the path it gives for this
	 * uri.
	 */
	private boolean savedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// Keeps the service's current track selected when the playlist is replaced
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service, or no new playlist, nothing happens. If the service had no playlist,
		// the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				// Callers assign the field before calling, so this compares the service's playlist
				// with the new one. When they differ, the new playlist takes the service's current
				// track if both are the same playlist.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist leaves the service untouched, keeping what it is
						// playing.
						return;
					}
					int lastPlayingIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept when it still points at the service's current item;
					// otherwise the item is searched in the new list, by item first and then by
					// url. Example: old index -1, current item's url found at 5, so the new index
					// becomes 5.
					if (lastPlayingIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(lastPlayingIndex), audioService.getCurrentItem())) {
						AudioItem lastPlayingItem = audioService.getCurrentItem();
						if (lastPlayingItem != null) {
							lastPlayingIndex = newPlaylist.indexOf(lastPlayingItem);
							if (lastPlayingIndex == -1) lastPlayingIndex = newPlaylist.indexOfUrl(lastPlayingItem.url);
						} else {
							lastPlayingIndex = -1;
						}
					}
					// An index not found, -1, is not applied, leaving the new playlist's own
					// current index.
					if (newPlaylist.isValidIndex(lastPlayingIndex)) newPlaylist.setCurrentIndex(lastPlayingIndex);
				}
				// Playback state is copied so list rows show the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio274938_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen: a granted permission continues to the storage
	 * check with the recorded request; a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					requestWriteStorageThenSet(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and sends a play command; prev and next go
	 * through the service only while it plays this playlist, otherwise they move the local index
	 * and redraw the list. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The action comes from the service and the target from its runtime class, so
					// startService delivers the command to the bound instance.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the local current index, or 0 when there is no playlist.
					intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// Same player type value as the bind intent in onStart.
					intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, reading the saved mode rather than the
				// playlist's.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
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
				}
			}
		}
	}

	/**
	 * Item id carries the list row and group id the action, matching the groups added in
	 * onCreateTrackMenu. Each known group returns true even when its checks do nothing, so only
	 * unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		// Rows without a position skip all handling and go to super.
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case RINGTONE_PERMISSION_REQUEST:
				if (ringtoneEnabled) {
					// On API 23 and up, writing system settings must be allowed before the storage
					// step; the request code equals the group id.
					if (canWriteSettings()) requestWriteStorageThenSet(1, position);
					else requestWriteSettingsThenSet(1, position);
				}
				result = true;
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (notificationEnabled) {
					if (canWriteSettings()) requestWriteStorageThenSet(2, position);
					else requestWriteSettingsThenSet(2, position);
				}
				result = true;
				break;
			case ALARM_PERMISSION_REQUEST:
				if (alarmEnabled) {
					if (canWriteSettings()) requestWriteStorageThenSet(3, position);
					else requestWriteSettingsThenSet(3, position);
				}
				result = true;
				break;
			// Share: uses buildListeningText, with the app name in the listening text as a
			// fallback when the item yields nothing.
			case 4:
				// Share
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) startActivity(intent);
				}
				result = true;
				break;
			// Track info: only records the item and shows the progress dialog; the fetch itself
			// starts in onPrepareDialog.
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				result = true;
				break;
			// Download and play: when the cache service is bound it is called directly, otherwise
			// an intent starts it. The AUTOPLAY extra set to true makes AudioCacheServiceReceiver
			// play the track once the download broadcast arrives.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// The intent path sets AUTOPLAY to true; the matching third argument here
						// is true as well.
						if (cacheService != null) cacheService.download(audioItem.url, false, true);
						else {
							Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				result = true;
				break;
			// Download only: same two paths as above with autoplay false.
			case 12:
				// Download without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) cacheService.download(audioItem.url, false, false);
						else {
							Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			// Cancel download works only while the cache service is bound.
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) cacheService.cancelDownload(audioItem.url);
				}
				result = true;
				break;
			// Groups 14 and 15 both play the row; 15 is offered among the download entries.
			case 14:
				// Play track
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 15:
				// Play track
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Pause and stop apply only when the row is the service's current track in this same
			// playlist.
			case 16:
				// Pause playback
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case 17:
				// Stop playback
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			// Restart: for the service's current track it seeks to 0 and resets its cached
			// progress; for any other row it only resets cached progress, which needs the cache
			// service. The list is redrawn only when something changed.
			case 18:
				// Restart from the beginning
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
						needUpdate = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				result = true;
				break;
			// Delete saved file: direct call when the cache service is bound, otherwise a DELETE
			// intent.
			case 19:
				// Delete saved file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) cacheService.deleteCachedFile(audioItem.url);
						else {
							Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			}
		}
		return result ? result : super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores dialog state, then either
	 * builds the playlist directly from resource arrays or asks the manager service for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio274938_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its layout gives it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		// Button references are looked up once and reused by updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) appId = AppNameResolver.getAppNameResId(this);
		boolean gettingTrackInfo = false;
		// Dialog and menu state come back after recreation, so an open track info dialog or a
		// fetch in progress can resume.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		// Playback is not restarted automatically on create.
		pendingRefresh = false;
		// When the manager is not already busy (for example from before a recreation), the
		// playlist source is chosen here.
		if (!Audio274938_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio274938_track_types, R.array.Audio274938_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A 24-hour maximum age normally; 0 when a track info dialog or fetch is being
				// restored.
				refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Static playlist: built right away with saved modes, and refreshTrackList
				// installs the adapter immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_KEY_BASE;
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio274938_track_files, R.array.Audio274938_track_titles, R.array.Audio274938_track_descriptions, R.array.Audio274938_track_types);
				tracks.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				tracks.shuffleMode = getSavedShuffleMode();
				tracks.repeatMode = getSavedRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		} else {
			// Manager already loading: a fresh launch recomputes expandable, while a recreation
			// keeps the restored flags; the spinner restarts if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio274938_track_types, R.array.Audio274938_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio274938_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		// -1 makes applyThemeColors take its colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Track info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo so it is not
	 * restored. The progress dialog's cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch(id) {
		case AUDIO_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling while no task runs leaves the dialog state untouched; with a
					// task, the dialog is discarded so the next request builds a new one and
					// starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Share is shown as a toolbar action or removed; refresh stays only when needRefreshAction is
	 * set, and an animation requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running fetch and drops the service reference, so later callbacks find no
	 * service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Repeat items need a playlist to count as handled. Shuffle items leave result false, so the
	 * call also reaches super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			} else result = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			} else result = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			} else result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.stop:
			if (audioService != null)  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			result = true;
			break;
		// Scroll position is saved first so refreshTrackList can restore it after the expanded
		// playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		// Prefers the service's now-playing title and url, then the local current item, then the
		// app name.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getTrackTitle();
				// The no_track string is not shared as a title.
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackName);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUrl()) {
					if (text.length() > 0) text += " ";
					text += item1.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appId));
			Intent intent;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result ? result : super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and playback state are persisted on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on each showDialog: the track info dialog is refilled from the fields, and the progress
	 * dialog starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == AUDIO_TRACK_INFO_DIALOG) {
			// Each section's heading, line and text are shown only when its field is non-empty,
			// otherwise all three are removed from layout.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Live streams fetch HTML unless the url matches lastBadHtml, in which case the dialog
			// opens with empty stream data. Assets and other urls use their own info tasks. Each
			// task reports through a callback built for this item.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isDifferentFromLastHtml(audioItem.url)) {
						pendingTrackInfoItem = audioItem;
						HtmlFetchTask.Callback callback = new Audio274938$16(this, audioItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { audioItem.url });
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new Audio274938$17(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = audioItem.url;
							String folderName = playlist != null ? playlist.folder : null;
							// Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio274938$18(this, audioItem));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] { audioItem.url });
					}
				}
			} else {
				// With no pending item, for example a progress dialog restored after its fetch
				// ended, a runnable is posted instead of a fetch.
				if (handler != null) {
					handler.post(new Audio274938$19(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; unknown repeat
	 * values check "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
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
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the row recorded when the request began; a denial does nothing. Pending state is
	 * cleared for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * For a playlist from the manager, returning to the screen re-syncs it: an expanded playlist
	 * is expanded again and a saved one reloaded with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio274938_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) refreshPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Scroll is read from the dialog only while it is showing; the pending item is stored only
	 * when non-null, and reads back as null otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds both services once per start and registers receivers whose fields are null; onStop
	 * nulls them again, so start and stop stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type ride along in the bind intent.
			Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// Marks the cache bind at once so onStop unbinds it even before the connection
			// arrives.
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Works with any service reference left from an earlier start; without one the seek bar is
		// disabled until the connection arrives.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is under way, cancels the sync task, unbinds,
	 * unregisters, stops the blink with the label left visible, and drops cached views so they are
	 * looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio274938_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (titleBlinker != null) titleBlinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		// Nulling these makes setTrackTitle and the receivers look the views up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no background colour; the text colour still goes through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowBackgroundColor, int primaryTextColor) {
		if (windowBackgroundColor != -1) {
			toolbarColor = windowBackgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A download asked for with autoplay plays its track once the file is in the cache
			if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
				int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
				if (index >= 0) playTrackAt(index);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * screen's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
					intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Stopped resets seek bar and time, shows play, ends the blink and blanks the
					// title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						}
						break;
					// Preparing shows the new title and the pause button with time at 0:00 before
					// playback begins.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
					}
					// The list is redrawn so row icons follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if (!"com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)
						&& "com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
					if (message != null)  setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the manager service's results: loaded or expanded playlists replace the local one
	 * and go to the playback service, a failed load starts an expansion, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it compares the service's playlist
				// with the previous local one.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio274938_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved modes override whatever the loaded playlist carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded playlist is saved back through the manager.
					savePlaylist();
					// When the service had no playlist or the previous one, it receives the new
					// instance even if syncServicePlaylist returned early.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) titleBlinker.start();
						}
					}
				}
			} else if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio274938_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// No save here; expandPlaylist asks the manager to save after expanding.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galrimex.lagu.pop.Audio274938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect.
				String statusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist row's cache entry with the saved files and the
	 * service's playback, returning whether any entry changed; activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio274938 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean modified;
			// Activity fields are read from the background thread.
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, rows are compared against AudioItem.empty() instead of
					// the service's item.
					AudioItem nowPlaying = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					modified = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isTrack = audioItem.isSameTrack(nowPlaying);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The saved flag is cleared unless caching is enabled and the file
								// is on disk. Example: saved true with caching disabled gives
								// false.
								if (cacheItem.saved && !(autoDelete && activity.savedFileExists(uri))) {
									activity.cacheService.setSaved(uri, false);
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto download is on, live
								// streams excepted.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves it unchanged.
							if (isSamePlaylist && isTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the saved flags are reconciled.
					int size = playlist.size();
					modified = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved && !(autoDelete && activity.savedFileExists(uri))) {
								activity.cacheService.setSaved(uri, false);
								modified = true;
							}
						}
					}
				}
			} else {
				modified = false;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean modified = (Boolean)object;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu with group ids matching onContextItemSelected and the row position as
	 * item id. Ringtone needs a cellular radio, download entries need a downloadable non-live
	 * item, cancel needs the cache service, pause and stop need the row to be the current one in
	 * the playing playlist, and restart needs the service.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasCellularRadio()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				if (cacheService != null) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(15, position, 0, R.string.audio_context_menu_play_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null) menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's state and current
	 * index; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) first = 0;
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_KEY, first);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the shared current playlist, so setCurrentPlaylist has to come before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.SAVE", null, this, Audio274938_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio274938_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the stored name, defaulting to OFF; the fallback chain runs only when preferences are
	 * unavailable. A stored name must match a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, 0);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to service, local playlist and indicator, then persists it; menu callers
	 * pass null, so no toast is shown for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, 0);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service playlist is reshuffled only
	 * when there is no local one or its order differs from the local one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * OFF uses the repeat icon in the inactive colour; ONE_TRACK the repeat-one icon in the active
	 * colour; ALL_TRACKS the repeat icon in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissal
	 * without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * True only when the service and local playlist exist and are the same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is stored even when the view cannot be found, so it is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this activity's playlist; otherwise play is shown.
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires mounted external storage, a valid row and a non-live item, plus a cellular radio
	 * for ringtones; then SetRingtoneService receives the item, folder and sound type.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio274938.this, SetRingtoneService.class);
							intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * An unavailable telephony service counts as having a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// Shuffle on keeps the current drawable and only retints it.
			case SHUFFLE:
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Time views are looked up on first use and cached.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	/**
	 * Moves the local selection, then, when the adapter has the item and the service exists, hands
	 * over the playlist and sends a play command for the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next updateSeekBar sets the title from the service.
			trackTitleView = null;
			// If the connection was lost, the play intent is reused to bind again; otherwise the
			// seek bar refreshes at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else updateSeekBar();
		}
	}

	/**
	 * Without the menu item the request is remembered and onCreateOptionsMenu starts the animation
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274938));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int first = preferences.getInt(LIST_POSITION_KEY, 0);
				if (layoutManager != null) layoutManager.scrollToPosition(first);
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: a deferred refresh plays track 0 when the service is
				// stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Builds a configuration playlist with the saved modes, places it in the manager's shared
	 * slot, and sends the resource array ids with SAVE_AFTER_EXPANDING; the result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio274938.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio274938_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_KEY_BASE;
		expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist playlistConfig = expander.build();
		Audio274938_PlaylistManager.setCurrentPlaylist(playlistConfig);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274938_track_files);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274938_track_titles);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274938_track_descriptions);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274938_track_types);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the active colour from the toolbar theme; the inactive colour is derived from it
	 * when that theme exists, and otherwise equals it. Transport controls and time labels get the
	 * active colour, shuffle and repeat the inactive one until their indicators are updated.
	 */
	private void applyThemeColors(int primaryTextColor) {
		if (primaryTextColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeResId));
		} else primaryColor = primaryTextColor;
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	/**
	 * Before API 23 writing system settings needs no grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the request and offers the system write-settings screen for this app; the result
	 * returns to onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenSet(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
					startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Looks the seek bar up again each call and enables it only while the service plays this
	 * playlist; with a track loaded it sets range, position and times, and starts progressUpdater
	 * while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				int seekPosition;
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when no title view is cached yet.
					if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// One second until the first poll; progressUpdater reposts itself from there.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is playing; the label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}
