/*
 * Shows one audio playlist as a list with transport controls, playing through a bound AudioService
 * and downloading through a bound AudioCacheService. A plain playlist is built at once from
 * resource arrays; an expandable one is loaded, expanded and saved by Audio275574_PlaylistManager,
 * which is started by intent and answers with broadcasts that the inner receivers apply. After
 * connecting, the activity may adopt the service's Playlist instance, and shuffle and repeat modes
 * live in shared preferences that are reread on each query. onStart binds both services and
 * registers four receivers, and onStop undoes it, so audioService may be null at any call. Track
 * details are fetched in background tasks and shown in dialogs.
 */
package com.galrimex.lagu.pop;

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

/**
 * Implements the click listener for the transport buttons and the adapter's track-click and
 * context-menu callbacks. Taps on rows arrive at onTrackClick, and row menus are built in
 * onCreateTrackMenu.
 */
public class Audio275574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * layoutManager lays out the list and also supplies the scroll position that savePlaylistState
	 * stores and refreshPlaylistAdapter restores. recyclerView is expected to exist after
	 * onCreate, because several methods call getAdapter on it without a null check.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * One checker is shared by every instance of this activity; isParentReachable passes it the
	 * activity and a fixed key.
	 */
	private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();
	protected boolean isParentReachable() {
		return sParentResolver.check(this, "material");
	}
	
	private static boolean sEnabled = true;

	/**
	 * -1 marks the app-name resource as not yet resolved. onCreate resolves it once, and the share
	 * paths use it to name the app when there is no track text.
	 */
	int appIconRes = -1;

	/**
	 * Dialog ids handed to showDialog and matched in onCreateDialog and onPrepareDialog. Preparing
	 * the GETTING dialog starts the fetch, and the SHOW dialog displays its result.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO      = 2;
	private static final int DIALOG_GETTING_TRACK_INFO   = 3;
	
	/**
	 * Stays true while the info dialog is open and is cleared by its OK and cancel handlers. It is
	 * saved across recreation so that onPrepareDialog refills the restored dialog from the fields
	 * below.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * These five strings are filled by showTrackInfo, saved and restored through the bundle, and
	 * read by onPrepareDialog, which hides any row whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, reapplied by a
	 * post in onPrepareDialog after recreation, and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose details are being fetched. It is set before the progress dialog appears,
	 * cleared once a result or failure is handled, and saved in the bundle. When it is non-null at
	 * onCreate, the playlist load passes a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch, kept so that onDestroy and the progress dialog's cancel handler can
	 * cancel it. showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's URL before fetching: a match skips the fetch and shows the item
	 * without stream data. It is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Present only when needRefreshAction keeps the refresh entry in the menu;
	 * startRefreshProgress expands it when it exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so that onCreateOptionsMenu can
	 * start the progress once the item is found. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for an expandable playlist, so that the options menu keeps its refresh entry.
	 */
	private boolean needRefreshAction;

	/**
	 * The list being shown. Once the audio service connects, this may be replaced by the service's
	 * own instance, and cursor or mode changes then apply to that shared object.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It gates the load
	 * in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and clears the
	 * flag; onCreate sets it to false.
	 */
	private boolean needsPlaybackSync;
	private boolean retainingInstance;
	/**
	 * The last text put in the title view. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	
	/**
	 * Null until the connection callback runs, and null again after onDestroy; most paths check it
	 * before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The requested flags are set when bindService is called, and the bound flags when it
	 * connects. onStop unbinds when either flag is set, so a binding that is still pending is
	 * released too.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background reconciliation started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Views are found lazily by their setters. titleView and seekBar are reset in onStop, and
	 * titleView also in playTrack, so the next update looks them up again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Background color of the controls bar, taken from the toolbar swatch when one is reported.
	 */
	private int swatchColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * These codes serve three roles: context-menu group ids in onCreateTrackMenu, the permission
	 * type passed through setAsSoundWithPermission, and the request code of the storage-permission
	 * prompt read back in onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE    = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM       = 3;

	/**
	 * Request code for the system write-settings screen; its result is handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS                = 50;
	/**
	 * The sound type and track waiting on a permission answer. -1 in either field means nothing is
	 * pending, and every exit from the dialogs resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast feedbackToast = null;
	/**
	 * Tints for the controls: primaryColor marks active controls, and inactiveColor marks shuffle
	 * and repeat when off. Both hold this default until applyThemeColors replaces them.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches, all on. They decide which entries onCreateTrackMenu adds, whether
	 * onContextItemSelected acts on them, and whether the share action is shown.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Flipped on each blink tick, so successive ticks alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity, so posted work runs on the thread that constructed it. It is used
	 * to move track-info results into the dialogs.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	/**
	 * Reconciles playlists once the service connects. An empty service gets the activity's
	 * playlist without autoplay. A service already holding the same playlist makes the activity
	 * adopt the service's instance and point the adapter at it, so both sides share cursor and
	 * state. A service on a different playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder must be a ServiceBinder whose serviceRef yields the AudioService. The
			// seek bar is refreshed at once because updateSeekBar disabled it while there was no
			// service.
			Audio275574.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Audio275574.this.serviceBound = true;
			Audio275574.this.updateSeekBar();
			// A service that is already paused on this playlist, or on one not loaded yet, when the
			// activity binds starts the blinking time display at once, instead of waiting for the next
			// state broadcast.
			if ((Audio275574.this.playlist == null || Audio275574.this.isPlayingCurrentPlaylist()) && Audio275574.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio275574.this.blinker != null) {
					Audio275574.this.blinker.start();
				}
			}
			if (Audio275574.this.playlist != null && Audio275574.this.audioService != null) {
				Playlist servicePlaylist = Audio275574.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio275574.this.audioService.setPlaylist(Audio275574.this.playlist);
					Audio275574.this.audioService.startIndex = 0;
					Audio275574.this.audioService.setAutoPlay(false);
				} else if (Audio275574.this.playlist.isSamePlaylist(servicePlaylist)) {
					Audio275574.this.playlist = servicePlaylist;
					Audio275574.this.audioService.startIndex = 0;
					Audio275574.this.audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Audio275574.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (Audio275574.this.needsPlaybackSync) {
					Audio275574.this.playTrack(0);
					Audio275574.this.needsPlaybackSync = false;
				}
			}
			// Indicators are redrawn from the stored modes, which may differ from the service's
			// own.
			Audio275574.this.updateShuffleIndicator(Audio275574.this.getShuffleMode());
			Audio275574.this.updateRepeatIndicator(Audio275574.this.getRepeatMode());
		}
		
		// Only the flag is cleared. audioService keeps its last reference, and onStop still
		// unbinds because serviceBindRequested stays set until then.
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio275574.this.serviceBound = false;
		}
	};

	/**
	 * Points the cache service at this screen's own cache file, then starts a CacheSyncTask that
	 * reconciles cache entries with the playlist. The task is given the activity before execute,
	 * because doInBackground reads it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio275574.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			Audio275574.this.cacheServiceBound = true;
			Audio275574.this.audioCacheService.selectFile("Audio275574_cache.dat");
			Audio275574.this.cacheSyncTask = new CacheSyncTask();
			Audio275574.this.cacheSyncTask.activity = Audio275574.this;
			Audio275574.this.cacheSyncTask.execute();
		}
		
		// Clears the bound flag and cacheStatusListener; the audioCacheService reference itself is
		// kept.
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio275574.this.cacheServiceBound = false;
			Audio275574.this.cacheStatusListener = null;
		}
	};

	/**
	 * Each run flips the current-time view, producing the blink used while playback is paused.
	 * Pause broadcasts start the blinker; play, stop, prepare and onStop stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (Audio275574.this.currentTimeView != null) {
				if (Audio275574.this.blinkOn) {
					Audio275574.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio275574.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio275574.this.blinkOn = !Audio275574.this.blinkOn;
			}
		}
	});
	
	/**
	 * A self-rescheduling tick. It moves the seek bar and time text to the service position, then
	 * reposts itself on the seek bar one second later only while the service reports playing, so
	 * the loop ends by itself after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (Audio275574.this.audioService != null) {
				if (Audio275574.this.seekBar != null) {
					int position = Audio275574.this.audioService.getPosition();
					if (position != -1) {
						Audio275574.this.seekBar.setProgress(position);
						Audio275574.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio275574.this.seekBar.setProgress(position);
						Audio275574.this.setCurrentTimeText("0:00");
					}
					if (Audio275574.this.audioService.isPlaying()) {
						Audio275574.this.seekBar.postDelayed(Audio275574.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share text for one item; the comment inside covers the fallback to the URL or an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text;
		// With no title, the URI is shown instead. With neither, the result is empty; otherwise
		// it is wrapped in the listening_to string.
		if (audioItem == null || audioItem.title == null || audioItem.title.length() <= 0) {

			if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
				text = audioItem.url;
			} else {
				text = "";
			}
		} else {
			String titleText = audioItem.title;
			String albumTitle = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Metadata is appended in brackets in the fixed order album, artist, year, skipping
			// absent parts. Example: title "Song", album "A", no artist and year "1999" give "Song
			// (A, 1999)"; with only artist "B" the result is "Song (B)".
			if (hasAlbumTitle || hasArtist || hasYear) {
				titleText = titleText + " (";
				if (hasAlbumTitle) {
					titleText = titleText + albumTitle;
					if (hasArtist) {
						titleText = titleText + ", " + artist;
					}
					if (hasYear) {
						titleText = titleText + ", " + year;
					}
				} else if (hasArtist) {
					titleText = titleText + artist;
					if (hasYear) {
						titleText = titleText + ", " + year;
					}
				} else if (hasYear) {
					titleText = titleText + year;
				}
				titleText = titleText + ")";
			}
			// An item that shows its URL has it appended after one space; the space is left out
			// only when the text so far is empty.
			if (audioItem.showsUrl()) {
				if (titleText.length() > 0) {
					titleText = titleText + " ";
				}
				titleText = titleText + audioItem.url;
			}
			text = titleText;
		}
		// An empty result is returned unwrapped, so callers can test its length and substitute
		// their own text, as the share paths do with the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275574_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Any other value throws
	 * IllegalArgumentException, and the callers here pass only the three constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Final step of setting a sound. The checks run in order: external storage mounted, playlist
	 * present, index valid, item not live, and for ringtones a phone radio. The first failure
	 * shows a long toast and returns. Otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the type, and it answers with a broadcast to SetRingtoneReceiver.
	 */
	private void startSetSound(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioItem;

			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * From API 23 on, changing system sounds needs the write-settings grant, which
	 * Settings.System.canWrite reports; older versions have no such grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Remembers the request, then asks the user. OK opens the system write-settings screen for
	 * this package with REQUEST_WRITE_SETTINGS, and the flow resumes in onActivityResult. Any
	 * other button, or cancelling, clears the pending request.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// default shares the negative branch, so an unexpected button value
							// also clears the pending request.
							default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The grant is rechecked directly instead of reading resultCode. If it is now granted and a
	 * request is pending, the flow continues to the storage-permission step; otherwise the pending
	 * request is dropped. Super always sees the result as well.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Second gate, for storage. permissionType doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound the answer belongs to. After an earlier refusal
	 * an explanation dialog comes first. If the permission is already granted, the sound is set at
	 * once, for example type 2 maps to TYPE_NOTIFICATION.
	 */
	private void setAsSoundWithPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingPermissionType at click
								// time; it still holds the type stored above unless a dialog exit
								// cleared it.
								ActivityCompat.requestPermissions(Audio275574.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
			}
		} else {
			switch (permissionType) {
				case 1:
					startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Pending values are cleared here only on the granted path. The other paths leave them
			// for the permission answer or a dialog exit to clear.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only the first grant result counts, since a single permission is requested. The track comes
	 * from pendingTrackIndex, stored before the prompt. Other request codes go to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Runs for every request code, including those passed to super, so a pending sound request
		// never outlives a permission answer.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having telephony. Ringtone entries are hidden and refused when this
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener handles dismissal without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Null or empty messages are ignored. The toast is created once with empty text and then
	 * reused, so messages replace each other.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.feedbackToast == null) {
				this.feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.feedbackToast != null) {
				this.feedbackToast.setText(message);
				this.feedbackToast.show();
			}
		}
	}
	
	/**
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows instead. Buttons are found lazily, and missing ones
	 * are skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying;
		if (!playing || !isPlayingCurrentPlaylist()) {
			isPlaying = false;
		} else {
			isPlaying = true;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or at 0
	 * without a playlist. Pause and stop only send the service's action intents. None of these
	 * three does anything before the service connects.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves the track itself. Otherwise only
				// the local cursor moves and the list is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
				// then back to OFF, and each change is confirmed by a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return new StringBuilder("Audio").toString().toLowerCase() + "_event";
	}

	/**
	 * The share entry is forced into the action bar when enabled and removed otherwise. The
	 * refresh entry is kept only for expandable playlists and remembered so that progress can be
	 * shown on it. A progress request made before the menu existed is started here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs before each display of the menu and checks the submenu entry that matches the stored
	 * shuffle and repeat modes, so the checked entry follows those modes.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		int id;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (!(shuffleItem == null || (subMenu = shuffleItem.getSubMenu()) == null)) {
			MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (checkedItem != null) {
				checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (!(repeatItem == null || (subMenu = repeatItem.getSubMenu()) == null)) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
			MenuItem checkedItem = subMenu.findItem(id);
			if (checkedItem != null) {
				checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries count as handled only when a playlist exists. Shuffle entries leave handled
	 * false, so super sees them too.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				String shareText = "";
				// Share prefers the service's title when the service has a track, appending the
				// item URL when the item shows it. Otherwise it describes the playlist's current
				// item. A title equal to the no_track string counts as no title.
				if (this.audioService == null || !this.audioService.hasTrack()) {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(this.playlist.getCurrentItem());
					}
				} else {
					String title = this.audioService.getTrackTitle();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
						shareText = "";
					} else {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.url;
					}
				}
				String string;
				// When neither source produced text, the message names the app instead.
				if (shareText.length() == 0) {
					string = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appIconRes));
				} else {
					string = shareText;
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", string);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			// Refresh stores the scroll position first, then asks the manager to rebuild the
			// playlist; the result arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each entry carries its action in the group id and the track index in the item id, as set in
	 * onCreateTrackMenu. An item id of -1 and unknown groups go to super. Every known group is
	 * reported as handled, even when its checks stop it from acting.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound entries first need the write-settings grant. With it they go straight
					// to the storage step; without it the system screen is shown, and the request
					// resumes in onActivityResult.
					if (this.ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQUEST_RINGTONE, itemId);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQUEST_NOTIFICATION, itemId);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQUEST_ALARM, itemId);
						} else {
							requestWriteSettings(REQUEST_ALARM, itemId);
						}
					}
					break;
				// Share builds the item's text and falls back to the app name when that text is
				// empty. A missing playlist or item shows a toast and sends no intent.
				case 4:
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								String shareContent = buildNowPlayingText(audioItem);
								if (shareContent.length() == 0) {
									shareContent = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appIconRes));
								}
								Intent shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareContent);
								intent = shareIntent;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Info only records the item and shows the progress dialog; onPrepareDialog for
				// that dialog starts the actual fetch.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.source.isLive();
							this.gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Only downloadable, non-live items qualify. The bound cache service is used when
				// available; otherwise AudioCacheService is started with a download intent
				// carrying AUTOPLAY true. The resulting cache broadcast reaches
				// AudioCacheServiceReceiver, which plays the track.
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent downloadIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as download-and-play, but the intent carries AUTOPLAY false, so the
				// receiver does not play the finished download.
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.url, false, false);
								break;
							}
							Intent downloadIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				// Cancelling works only through the bound cache service; without it, the entry
				// does nothing.
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Both play entries start the track the same way, through playTrack.
				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the row is the current track of the playlist the
				// service holds; autoplay is turned off first.
				case 16:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				// Restart on the current track seeks the service to 0 and resets the cached
				// progress. On any other track it only resets the cached progress, which needs the
				// cache service. The list is redrawn only when something changed.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean changed;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete goes through the bound cache service when present, and otherwise through
				// a delete intent to AudioCacheService.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(audioItem.url);
								break;
							}
							Intent deleteIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds the screen, restores saved dialog and status state, then chooses how to obtain the
	 * playlist. Color setup runs last so that it sees the inflated controls.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio275574_activity_title);
		// The controls come from a ViewStub; if inflation yields nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since the view is used without a null check here
		// and later.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appIconRes == -1) {
			this.appIconRes = AppNameResolver.getAppNameResId(this);
		}
		// These keys match the ones written in onSaveInstanceState. A restored status text is
		// pushed to the title view at once.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTitleText(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		this.needsPlaybackSync = false;
		// If the manager is idle, an expandable playlist is loaded from its saved JSON, and a
		// plain one is built at once from the four resource arrays. If the manager is busy, its
		// broadcast will deliver the playlist, so only flags and progress need restoring.
		if (!Audio275574_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio275574_track_types, R.array.Audio275574_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours, the max age passed to the load; restoring track-info
				// state passes 0 instead.
				long maxAgeMillis = 86400000;
				if (this.showingTrackInfo || this.gettingTrackInfoItem != null) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Built synchronously with the stored modes and this class's name as owner, then
				// shown directly, without a round trip through the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio275574/playlist_755048_495624_275574";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio275574_track_files, R.array.Audio275574_track_titles, R.array.Audio275574_track_descriptions, R.array.Audio275574_track_types);
				resourceExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed from resources; after recreation they were
			// already restored from the bundle.
			if (bundle == null) {
				this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio275574_track_types, R.array.Audio275574_track_files);
				this.playlistIsExpandable = this.needRefreshAction;
			}
			// A running expansion keeps its progress indicator across recreation.
			if (Audio275574_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			int rotation = defaultDisplay.getRotation();
			this.lastRotation = rotation;
		}

		// -1 makes applyThemeColors take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Cancels any running fetch and drops the item and service references.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Asks the manager to load this screen's JSON playlist file with the given max age. The
	 * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.LOAD", null, this, Audio275574_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275574_playlist.json");
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts a full rebuild. The manager gets a seed playlist with the current modes plus the ids
	 * of the four resource arrays, and it saves the result after expanding. Progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275574_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio275574/playlist_755048_495624_275574";
		playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// The seed travels through the manager's static current playlist, so it must be set before
		// the service is started.
		Audio275574_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275574_track_files);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275574_track_titles);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275574_track_descriptions);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275574_track_types);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275574_playlist.json");
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * Attaches the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * row stored under listIndex, which defaults to 0.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275574));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(0);
			if (sharedPreferences != null) {
				int position = sharedPreferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(position);
				}
			}
			if (this.needsPlaybackSync && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Track 0 starts only when the service is stopped, or paused on another playlist,
				// so a session already running on this playlist continues.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				this.needsPlaybackSync = false;
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
	 * current track, in the activity's private preferences. commit writes synchronously, so the
	 * values are in place before the method returns.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * Also records the text in statusText, so that it survives recreation and can be compared with
	 * no_track.
	 */
	private void setTitleText(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Hands the playlist to the manager through its static current playlist before starting the
	 * save. The receiver ignores the PLAYLIST_SAVED answer.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galrimex.lagu.pop.Audio275574.PlaylistManager.action.SAVE", null, this, Audio275574_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275574_playlist.json");
		Audio275574_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise the request is kept
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
			return;
		}
		this.startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view if there is one, and always drops a deferred request.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	
	private void updateShuffleAndRepeatIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE only applies the primary tint and keeps the current drawable. Every other mode
	 * restores the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon in the
	 * primary tint. OFF and any other mode show the plain icon in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is read from the PLAYLIST_MODE key of a preferences file shared by name, defaulting
	 * to SEQUENTIAL. valueOf throws IllegalArgumentException if a stored name matches no constant.
	 * The playlist, service and SEQUENTIAL fallbacks apply only when the preferences object is
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * When SHUFFLE is chosen, the activity's playlist, if present, reshuffles. The service's
	 * playlist reshuffles only if hasSameOrder says its order differs from the activity's, so a
	 * shared instance is not shuffled twice. The choice is then persisted, the indicator redrawn
	 * and the optional message shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Same scheme as getShuffleMode, using the REPEAT_MODE key and defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity's playlist, then
	 * persists it, so the next getRepeatMode call returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * True when the service is connected and holds the same playlist as the activity, whether or
	 * not audio is actually playing. Most UI updates and all audio-service broadcasts are gated on
	 * it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The info dialog's view is kept in trackInfoView, so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio275574.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						Audio275574.this.showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio275574.this.trackInfoTask != null) {
							Audio275574.this.trackInfoTask.cancel(true);
							Audio275574.this.trackInfoTask = null;
							Audio275574.this.gettingTrackInfoItem = null;
							Audio275574.this.removeDialog(Audio275574.DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, each optional row of heading, divider and text is hidden when its
	 * string is null or empty, and shown with the text otherwise. Nothing is filled unless
	 * showingTrackInfo is set.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(this.trackInfoTitle);
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
						return;
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after the dialog has laid out the new
					// description.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, Audio275574.this.trackInfoScrollY);
							}
						});
						return;
					}
					return;
				}
				return;
			}
			return;
		}
		// For the progress dialog, this starts the fetch that fits the item, as traced below. With
		// no item, a runnable is posted instead.
		if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = this.gettingTrackInfoItem;
			if (audioItem != null) {
				// Live items fetch HTML from their URL, unless the URL equals lastBadHtml; in that
				// case showTrackInfo runs at once with an empty result.
				if (audioItem.source.isLive()) {
					if (differsFromLastBadHtml(audioItem.url)) {
						final AudioItem pendingItem = audioItem;
						this.gettingTrackInfoItem = pendingItem;
						HtmlFetchTask.Callback htmlCallback = new Audio275574$16(this, pendingItem);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);
						this.trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { pendingItem.url });
						return;
					}
					showTrackInfo(audioItem, TrackResult.empty());
				} else {
					final AudioItem pendingItem = audioItem;
					this.gettingTrackInfoItem = pendingItem;
					TrackInfoCallback infoCallback = new Audio275574$17(this, pendingItem);
					// Bundled assets are read through a file descriptor, and other items go to a
					// URL-based task. Both report to the same callback.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
						this.trackInfoTask = assetInfoTask;
						try {
							String url = pendingItem.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// The asset path joins the playlist folder and the item URL. Folder
							// "audio" and URL "a.mp3" give "audio/a.mp3"; a null or empty folder
							// leaves the URL unchanged.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio275574$18(this, pendingItem));
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(infoCallback);
						this.trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[] { pendingItem.url });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio275574$19(this));
			}
		}
	}
	
	/**
	 * Called with a fetch result. The fetch state is cleared at once, and the dialog work is
	 * posted to the handler so that it runs on the thread that owns the dialogs.
	 */
	void showTrackInfo(AudioItem audioItem, TrackResult trackResult) {
		final AudioItem item = audioItem;
		final TrackResult result = trackResult;
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio275574.this.removeDialog(Audio275574.DIALOG_GETTING_TRACK_INFO);
					String property = System.getProperty("line.separator");
					// An empty result is detected by identity with TrackResult.empty(), so only
					// that shared instance or null counts as no data, and the item title is then
					// used alone.
					if (result == null || result == TrackResult.empty()) {
						Audio275574.this.trackInfoTitle = item.title;
						Audio275574.this.trackInfoShoutcast = "";
					} else {
						// A song title goes two line separators below the item title, giving for
						// example "Station", a blank line, then "Song".
						if (result.getSongTitle().length() > 0) {
							Audio275574.this.trackInfoTitle = item.title + property + property + result.getSongTitle();
						} else {
							Audio275574.this.trackInfoTitle = item.title;
						}
						// The stream text stacks five lines: online when streamStatus is non-zero
						// and offline otherwise, then current and unique listeners, peak, maximum
						// and bitrate.
						Audio275574.this.trackInfoShoutcast = (result.streamStatus != 0 ? Audio275574.this.getString(R.string.metadata_status_online)
								: Audio275574.this.getString(R.string.metadata_status_offline)) + property 
								+ Audio275574.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) 
								+ property + Audio275574.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) 
								+ property + Audio275574.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) 
								+ property + Audio275574.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					// Artist, album and year are blanked so that onPrepareDialog hides those rows;
					// the description comes from the item.
					Audio275574.this.trackInfoArtist = "";
					Audio275574.this.trackInfoAlbum = "";
					Audio275574.this.trackInfoYear = "";
					Audio275574.this.trackInfoDescription = item.description;
					Audio275574.this.trackInfoScrollY = 0;
					Audio275574.this.showingTrackInfo = true;
					Audio275574.this.showDialog(DIALOG_SHOW_TRACK_INFO);
					Audio275574.this.differsFromLastBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL passes.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * A color of -1 means the toolbar theme's color is used; any other value becomes primaryColor
	 * directly. The inactive tint is derived from the primary when the theme attribute exists, and
	 * otherwise equals it.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.primaryColor = color;
		}
		this.inactiveColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(this.primaryColor);
		}
		TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(this.primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint here; the indicator methods re-tint them
		// from the actual modes on their next update.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(this.primaryColor);
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Binds the audio and cache services together under the audio service's flags, then registers
	 * each receiver that is not yet registered. updateSeekBar runs now, and again once the service
	 * connects.
	 */
	protected void onStart() {
		super.onStart();
		this.playbackType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			this.cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// A receiver field is null exactly when that receiver is unregistered, because onStop sets
		// each one back to null.
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, serviceFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		updateSeekBar();
	}
	
	/**
	 * The bar is enabled only while the service holds this playlist; otherwise it is disabled, and
	 * the play and pause buttons are left unchanged. With a track, the max becomes the duration,
	 * and the progress tick starts when playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is loaded from the service only when titleView is not cached.
				// playTrack and onStop clear that cache, so the title is reloaded after either of
				// them.
				if (this.titleView == null) {
					setTitleText(this.audioService.getTrackTitle());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// The listener is reattached on every call, replacing the previous one.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				// Only user drags (fromUser) seek. Progress set by code does not feed back into the
				// service.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio275574.this.audioService != null) {
						if (Audio275574.this.isPlayingCurrentPlaylist()) {
							Audio275574.this.audioService.seekTo(progress);
						}
						Audio275574.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds any requested binding, unregisters every receiver, and
	 * resets cached views, blink and progress, so that the next onStart begins from a known state.
	 */
	protected void onStop() {
		super.onStop();
		if (this.playlistIsExpandable && !Audio275574_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding on a request alone also releases a binding that has not connected yet.
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheServiceBound || this.cacheBindRequested) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
		}
		if (this.audioCacheServiceReceiver != null) {
			unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshProgress();
	}
	
	/**
	 * Saves the scroll position each time the activity leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		this.retainingInstance = false;
	}
	
	/**
	 * For expandable playlists, the manager's last status decides the reload: EXPANDED rebuilds
	 * the playlist, and SAVED reloads the file with the 24-hour max age. Other statuses do
	 * nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus loadStatus = Audio275574_PlaylistManager.loadStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onUserLeaveHint() {
	}
	
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A title color of -1 means there is no swatch, and the controls background stays as it is.
	 * bodyColor is passed on, where -1 again means the theme color.
	 */
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		if (titleColor != -1) {
			this.swatchColor = titleColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(bodyColor);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog scroll is captured only while the info
	 * dialog is showing; otherwise the last stored value is written.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (findViewById != null) {
				this.trackInfoScrollY = findViewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Negative indexes are ignored.
	 */
	public void onTrackClick(final int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		// Menu group ids are the request codes 1 to 3 for the sounds, 4 for share, 6 for info and 11 to 19 for
		// the cache and playback entries, and each item id is the track index. onContextItemSelected depends on this mapping.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries are offered only on devices with a phone radio, matching the
			// refusal in startSetSound.
			if (this.ringtoneMenuEnabled) {
				if (hasTelephony()) {
					contextMenu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (audioItem != null) {
				// Download entries need a downloadable, non-live item. Pause and stop need the row
				// to be the current track of the service's playlist. Restart needs that, or both
				// services connected.
				boolean download = audioItem.isDownloadable() && !audioItem.source.isLive();
				boolean current = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
				if (download) {
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (download && this.audioCacheService != null) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
				if (download) {
					contextMenu.add(15, position, 0, R.string.audio_context_menu_play_download);
				}
				if (current) {
					contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (current || (this.audioService != null && this.audioCacheService != null)) {
					contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
				if (download) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter, so no track starts
	 * while the adapter is missing or has no item at that index. With a service, it hands over the
	 * playlist and sends a play intent with the index; without one, only the cursor moves.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView makes the next updateSeekBar reload the title from the
				// service.
				this.titleView = null;
				// If the service is not bound, it is bound again with the same play intent;
				// otherwise the seek bar is refreshed.
				if (!this.serviceBound) {
					this.serviceBindRequested = true;
					bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Hands the playlist to the service, keeping the track the service is already on.
	private void syncServicePlaylist(Playlist playlist) {
		// A service holding no playlist simply receives this one. Otherwise, unless the service's
		// playlist isEqualTo the activity's, the new playlist must be the same playlist or it is
		// not handed over at all. Its cursor then moves to the service's track, and the service's
		// playback state is copied before the hand-over.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's own index is trusted only if its item still matches the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by item and then by URL. Example: the service sits at index 3, but
					// that slot now holds another track, and the current one is found at 5, so the
					// cursor becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or any other invalid index, leaves the new playlist's cursor
					// where it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Applies playlist manager results, replacing the activity's playlist and reconciling it with
	 * the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced, so it compares against
				// the old playlist: the service is updated only if it held no playlist or the same
				// one.
				boolean updateService = Audio275574.this.audioService != null && (Audio275574.this.audioService.getPlaylist() == null || Audio275574.this.audioService.getPlaylist().isSamePlaylist(Audio275574.this.playlist));
				Playlist playlist = null;
				Playlist.RepeatMode repeatMode = Audio275574.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio275574.this.getShuffleMode();
				playlist = Audio275574_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio275574.this.playlist = playlist;
					Audio275574.this.playlist.repeatMode = repeatMode;
					Audio275574.this.playlist.shuffleMode = shuffleMode;
					Audio275574.this.syncServicePlaylist(Audio275574.this.playlist);
					Audio275574.this.refreshPlaylistAdapter();
					Audio275574.this.updateShuffleAndRepeatIndicators();
					// After a load, the playlist is saved again, so the modes just applied reach
					// the file.
					Audio275574.this.savePlaylist();
					if (updateService) {
						Audio275574.this.audioService.setPlaylist(Audio275574.this.playlist);
						Audio275574.this.audioService.startIndex = 0;
					}
					Audio275574.this.updateSeekBar();
					if (Audio275574.this.audioService != null && Audio275574.this.isPlayingCurrentPlaylist() && Audio275574.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio275574.this.blinker != null) {
							Audio275574.this.blinker.start();
						}
					}
				}
			} else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				Audio275574.this.expandPlaylist();
			} else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = Audio275574.this.audioService != null && (Audio275574.this.audioService.getPlaylist() == null || Audio275574.this.audioService.getPlaylist().isSamePlaylist(Audio275574.this.playlist));
				Playlist playlist = null;
				Playlist.RepeatMode repeatMode = Audio275574.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio275574.this.getShuffleMode();
				playlist = Audio275574_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio275574.this.playlist = playlist;
					Audio275574.this.playlist.repeatMode = repeatMode;
					Audio275574.this.playlist.shuffleMode = shuffleMode;
					Audio275574.this.syncServicePlaylist(Audio275574.this.playlist);
					Audio275574.this.refreshPlaylistAdapter();
					Audio275574.this.updateShuffleAndRepeatIndicators();
					if (updateService) {
						Audio275574.this.audioService.setPlaylist(Audio275574.this.playlist);
						Audio275574.this.audioService.startIndex = 0;
					}
				}
				// Progress stops whether or not a playlist was delivered.
				Audio275574.this.stopRefreshProgress();
			} else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galrimex.lagu.pop.Audio275574.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the progress; other error statuses are
				// ignored.
				String statusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING:
							Audio275574.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts from the audio service are ignored unless the service holds this playlist, so
	 * playback of another playlist leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio275574.this.isPlayingCurrentPlaylist()) {
				if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
					intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or names no constant.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the title and the pause button, stops any blink, and
						// resets the bar and time to zero.
						case Preparing:
							if (Audio275574.this.audioService != null) {
								Audio275574.this.setTitleText(Audio275574.this.audioService.getTrackTitle());
							}
							Audio275574.this.updatePlayPauseButtons(true);
							if (Audio275574.this.blinker != null && Audio275574.this.currentTimeView != null) {
								Audio275574.this.blinker.stop();
								Audio275574.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio275574.this.seekBar != null) {
								Audio275574.this.seekBar.setProgress(0);
							}
							Audio275574.this.setCurrentTimeText("0:00");
							break;
						// Stopped resets the bar and time and shows the play button. It blanks the
						// title unless the title already reads no_track.
						case Stopped:
							if (Audio275574.this.seekBar == null) {
								Audio275574.this.seekBar = (SeekBar) Audio275574.this.findViewById(R.id.seekbar);
							}
							if (Audio275574.this.seekBar != null) {
								Audio275574.this.seekBar.setProgress(0);
							}
							Audio275574.this.setCurrentTimeText("0:00");
							Audio275574.this.updatePlayPauseButtons(false);
							if (Audio275574.this.blinker != null && Audio275574.this.currentTimeView != null) {
								Audio275574.this.blinker.stop();
								Audio275574.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio275574.this.statusText != null && !Audio275574.this.statusText.equals(Audio275574.this.getString(R.string.no_track))) {
								Audio275574.this.setTitleText("");
							}
							break;
						// Playing re-enables the bar and restarts the progress tick through
						// updateSeekBar.
						case Playing:
							Audio275574.this.updateSeekBar();
							Audio275574.this.updatePlayPauseButtons(true);
							if (Audio275574.this.blinker != null && Audio275574.this.currentTimeView != null) {
								Audio275574.this.blinker.stop();
								Audio275574.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts the blinking time display.
						case Paused:
							Audio275574.this.updatePlayPauseButtons(false);
							if (Audio275574.this.blinker != null) {
								Audio275574.this.blinker.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list so the rows reflect the new state.
					RecyclerView.Adapter adapter = Audio275574.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio275574.this.seekBar != null) {
						int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
						Audio275574.this.seekBar.setProgress(position);
						Audio275574.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. While the service is stopped, any other text
					// becomes empty unless the title already reads no_track. Example: "Song"
					// arriving after a stop, while the title is "Song", blanks the title.
					String text = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = Audio275574.this.getString(R.string.no_track);
					} else if (Audio275574.this.audioService != null && Audio275574.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio275574.this.statusText != null && !Audio275574.this.statusText.equals(Audio275574.this.getString(R.string.no_track))) {
						text = "";
					}
					Audio275574.this.setTitleText(text);
				} else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
					// An error message replaces the title text.
					String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio275574.this.setTitleText(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// A download asked for with autoplay plays its track once the file is in the cache.
			if (Audio275574.this.playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
				// The playlist index is found by the download's URL. An index of -1 means the
				// download's URL is not in this playlist, and it is ignored.
				int index = Audio275574.this.playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
				if (index >= 0) {
					Audio275574.this.playTrack(index);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private AudioCache cacheStatusListener;
	
	/**
	 * Reconciles the cache service's entries with the playlist off the main thread and returns
	 * whether anything changed. onPostExecute redraws the list only when something did change and
	 * the task was not cancelled. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio275574 activity;

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object obj) {
			Boolean bool = (Boolean) obj;

			if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected final Object doInBackground(Object[] params) {
			boolean changed;
			Playlist playlist = this.activity.playlist;
			// Without a playlist or a connected cache service, nothing is checked, and the result
			// is false.
			if (playlist == null || this.activity.audioCacheService == null) {
				if (playlist != null) {
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}
				changed = false;
			} else {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item is used so that no
					// row matches as now playing.
					AudioItem nowPlaying = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isNowPlaying = audioItem.isSameTrack(nowPlaying);
							if (this.activity.audioCacheService.contains(url)) {
								CacheItem item = this.activity.audioCacheService.getItem(url);
								// A saved flag is kept only when caching is enabled and the cached
								// file exists on disk; otherwise it is cleared and the change
								// recorded.
								if (item.saved) {
									boolean needsSave;
									if (keepCached && this.activity.audioCacheService != null && url != null && url.length() > 0 && new File(this.activity.audioCacheService.getFilePath(url)).exists()) {
										needsSave = true;
									} else {
										needsSave = false;
									}
									if (!needsSave) {
										this.activity.audioCacheService.setSaved(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = item.state;
								// With auto-download on, a queued entry starts downloading if it
								// is downloadable and not live. In every other case, a PLAYING or
								// STREAMING entry that is not the now-playing track is reset to
								// STOPPED.
								if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!samePlaylist || !isNowPlaying) {
											this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								} else if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									this.activity.audioCacheService.download(audioItem.url, false, false);
								}
							}
							// For the now-playing row, the status is set from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, even if its
							// URL had no cache entry. A stopped service leaves the status
							// unchanged.
							if (!samePlaylist || !isNowPlaying) {
								continue;
							} else if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							} else {
								continue;
							}
						}
					}
				} else {
					// Without the audio service, only the saved flags are reconciled.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (this.activity.audioCacheService.contains(url)) {
								if (this.activity.audioCacheService.getItem(url).saved) {
									boolean needsSave;
									if (keepCached && this.activity.audioCacheService != null && url != null && url.length() > 0 && new File(this.activity.audioCacheService.getFilePath(url)).exists()) {
										needsSave = true;
									} else {
										needsSave = false;
									}
									if (!needsSave) {
										this.activity.audioCacheService.setSaved(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
	}
}
