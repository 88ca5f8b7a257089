/*
 * Shows one playlist of audio tracks with a small player bar, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. In onCreate the playlist is
 * either built straight from resource arrays, or requested from Audio272355_PlaylistManager; the
 * manager's answer arrives as a broadcast that PlaylistManagerReceiver turns into the live
 * playlist, the adapter contents and the service's playlist. Buttons and menus send intents to the
 * playback service, whose broadcasts update the title, seek bar, play/pause buttons and the
 * blinking time label. A per-track context menu covers track info, ringtone/notification/alarm
 * setting behind a permission flow, sharing and cache actions. Shuffle and repeat modes live in
 * shared preferences, and onStop saves the playlist, unbinds both services and unregisters every
 * receiver that onStart registered.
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

/**
 * Implementing the adapter's listener interfaces routes a row tap to onTrackClick and a row
 * long-press menu to onCreateTrackMenu, so the adapter needs no reference to the services.
 */
public class Audio272355 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The first three codes go to ActivityCompat.requestPermissions, and
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type. They also go to
	 * requestSetAs after the write-settings screen, so they must stay distinct from each other.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult matches only this value
	 * before resuming a pending set-as request.
	 */
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Key given to every PlaylistExpander built here; isSamePlaylist comparisons against the
	 * service's playlist depend on the playlists built in onCreate and expandPlaylist carrying the
	 * same key.
	 */
	private static final String PLAYLIST_NAME = "Audio272355/playlist_755048_495624_272355";
	/**
	 * Shuffle and repeat modes are stored as enum names under these keys in the named preferences
	 * file, which is separate from the activity-private preferences that savePreferences writes.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCES_NAME = "com.galrimex.lagu.pop.AudioActivity";

	/**
	 * File name passed to the playlist manager for load, expand and save, and the cache file
	 * selected on the cache service once it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio272355_playlist.json";
	private static final String CACHE_FILENAME = "Audio272355_cache.dat";

	/**
	 * Keys for values saved in onSaveInstanceState and read back in onCreate; renaming one breaks
	 * restoring state saved under the old name.
	 */
	private static final String STATE_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_ASYNC_TASK_URI = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Context-menu group ids. onContextItemSelected dispatches on the group, while every item's id
	 * carries the playlist position, so one id space can serve all groups.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_STREAM = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_RESET = 15;
	private static final int MENU_GROUP_PLAY_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_CACHE_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	private static boolean sEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in the playback connection callback and cleared only in onDestroy, so after onStop it
	 * keeps the earlier service reference until the next connection replaces it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarColor, which onCreate calls with -1 so they come
	 * from the toolbar theme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Background color for the music controls, taken from the toolbar swatch when one arrives.
	 */
	private int toolbarColor;
	/**
	 * True when the track list needs the playlist manager to load or expand it; this decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * serviceBinding is set in onStart before bindService and stays true until onStop, so onStop
	 * unbinds even when the connection callback has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * When true, the next service connection or setupAdapter call starts track 0 and then clears
	 * the flag.
	 */
	private boolean pendingRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
	 * checks it and starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Scroll offset of the track-info dialog, kept across recreation and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Compared against a live item's URL in isNewHtml; a match makes the track-info request show
	 * empty stream statistics without fetching.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means a fetch is under way, and it is saved
	 * in state so onCreate can tell a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private AudioCache cacheLoader;
	private CacheStatusTask cacheStatusTask;
	/**
	 * -1 means no pending request. These carry a set-as request across the permission dialog, the
	 * system permission prompt and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private String statusText;
	/**
	 * Resource id of the app name, resolved once in onCreate and used as share text when no track
	 * text is available.
	 */
	int appNameResId = -1;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the UI thread, so posted runnables run on that
	 * thread and may touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the cast assumes the playback
			// service returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The seek bar is brought up to date first so it reflects the service's current track
			// before any playlist handover.
			updateSeekBar();
			onSeekBarUpdated();
			// With no playlist yet, or when the service plays this one, a paused state starts the
			// blinking time label.
			if ((playlist == null || isPlayingThisPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				// Three cases: the service has a non-empty copy of this same playlist, which is
				// then adopted so both sides share one instance; the service has no or an empty
				// playlist, which is then given ours; or it plays a different playlist, which is
				// left untouched.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						// Replacing the local playlist with the service's instance keeps the
						// current index and playback state in step without copying.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						onCacheStateChanged();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Handing over the playlist with auto-play off and start index 0 gives the
					// service the list without asking it to play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				onCacheStateChanged();
				// A refresh that was waiting for the service starts the first track now that the
				// service is available.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators are set from preferences, which win over the service's own modes in
			// getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// The cache file must be selected before the status task runs, because the task's
			// lookups go through this service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile(CACHE_FILENAME);
			// A fresh task per connection reconciles the saved cache state with the playlist; its
			// activity field must be set before execute because doInBackground reads it at once.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio272355.this;
			cacheStatusTask.execute();
			onCacheStateChanged();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Dropping the loader on disconnect keeps later code from using cache data whose
			// service is gone.
			cacheServiceBound = false;
			cacheLoader = null;
			onCacheStateChanged();
		}
	};

	/**
	 * Each tick shows or hides the current-time label, then flips the flag. Starting from
	 * blinkVisible false, the first tick hides the label, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying is
	 * true, so the loop ends on pause or stop and updateSeekBar restarts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress =
							audioService.getPosition();
					// A position of -1 means the service has none; the bar is still given -1 and
					// the label reads 0:00.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(formatTime(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					// After onStop sets seekBar to null, this branch ends the loop without
					// reposting.
					onSeekBarUpdated();
				}
			}
		}
	};

	// No-op hooks; their results are constants.
	private static boolean onPlaybackStarted()
	{
		return true;
	}

	private static boolean onSeekBarUpdated()
	{
		return false;
	}

	private static boolean onNowPlayingTextReceived()
	{
		return true;
	}

	private static boolean onCacheStateChanged()
	{
		return false;
	}

	/**
	 * Delegates to TimeFormatter so the progress loop, seek listener and position broadcasts all
	 * format times the same way.
	 */
	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent screen can be reached, passing the "material"
		// flavor argument.
		return parentChecker.check(this, "material");
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant must be checked at run time; earlier versions grant it
	 * at install, so the method returns true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Maps the three RingtoneManager types to user-facing names for toasts. Any other value
	 * throws, so callers may pass only those three types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
	}

	/**
	 * The second argument holds the playlist position taken from the context menu item id, and
	 * setAs later receives it as its position. With storage permission granted the set happens at
	 * once; otherwise the request is parked in the pending fields and the system prompt's result
	 * continues it in onRequestPermissionsResult.
	 */
	private void requestSetAs(int requestCode, int ringtoneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, the app's own confirm dialog comes first. OK
			// starts the system prompt with the pending code, while Cancel or dismissing the
			// dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// The same listener serves both buttons, so it switches on which.
								// Any value other than the positive button clears the pending
								// request.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio272355.this,
														new String[]
																{
																		Manifest.permission.WRITE_EXTERNAL_STORAGE
																},
														pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else
			{
				// With no rationale needed the system prompt is shown directly, using the same
				// request code that the result callback switches on.
				ActivityCompat.requestPermissions(this, new String[]
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		}
		else
		{
			// The request code selects the RingtoneManager type. For example,
			// REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND (3) with position 5 calls setAs(5,
			// TYPE_ALARM).
			switch (requestCode)
			{
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setAs(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is fully handled here, so the pending fields are cleared so that later
			// callbacks do not repeat it.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The pending fields survive the trip to the system settings screen. onActivityResult reads
	 * them and, once write access is granted, resumes through requestSetAs, which may still ask
	 * for storage permission.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names this app's package so the settings screen
								// opens on this app's entry.
								intent.setData(Uri
										.parse("package:com.galrimex.lagu.pop"));
								startActivityForResult(intent,
										REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, item not
	 * live, and a ringtone needs telephony. Each failure shows its own toast. Only when all pass
	 * is SetRingtoneService started with the item, the playlist folder and the type, and it
	 * reports back through SetRingtoneReceiver's broadcasts.
	 */
	private void setAs(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position leaves item null, which ends at the
				// could-not-get-selected-item toast rather than throwing.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener is attached to both OK and Cancel, and it tells them apart by the button id.
	 * The cancel listener covers Back or a tap outside, which trigger neither button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okCancelListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okCancelListener)
				.setNegativeButton(android.R.string.cancel, okCancelListener)
				.setOnCancelListener(cancelListener);
		alertDialog.create().show();
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, such as a
	 * Wi-Fi-only tablet, returns false. This decides whether the ringtone menu item appears.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272355_activity_title);

		// The controls stub is inflated into the layout; if inflation gives no view, the stub is
		// hidden so it takes no space.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The null checks let these lookups be skipped when the fields are already set. Every
		// control found gets this activity as its click listener, and onClick dispatches on the
		// view id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// recyclerView must exist in the layout, since it is dereferenced without a check. Fixed
		// size lets the list skip relayout when item contents change.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppNameResolver.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores dialog, fetch, title and menu state saved in onSaveInstanceState; absent keys
		// give null, false or 0.
		if (savedInstanceState != null)
		{
			// Restore state info.
			showingTrackInfo = savedInstanceState.getBoolean(
					STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(
					STATE_BAD_7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
					STATE_ASYNC_TASK_URI);
			// A saved fetch item means the activity was recreated mid-fetch. That sets
			// gettingTrackInfo, which later forces a max age of 0 for the saved playlist.
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
					STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
					STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
					STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
					STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
					STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(
					STATE_STATUS_TEXT);
			// A restored status text is shown at once so the title does not blank out during
			// recreation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(
					STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
					STATE_PLAYLIST_IS_EXPANDABLE);
		}

		pendingRefresh = false;
		// If the manager is not already busy with this playlist, the activity decides how to get
		// one now; otherwise it waits for the manager's broadcast.
		if (!Audio272355_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio272355_track_types,
					R.array.Audio272355_track_files);
			// Expandable playlists come from the manager as a saved file, normally accepted if
			// under 24 hours old (86,400,000 ms).
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist; a maximum age of 0 while track info is shown or being fetched.
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with shuffle and repeat modes from preferences, and shown without a manager
				// round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_NAME;
				builder = builder.withResources(this,
						R.array.Audio272355_track_files,
						R.array.Audio272355_track_titles,
						R.array.Audio272355_track_descriptions,
						R.array.Audio272355_track_types);
				builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are recomputed because no
			// saved state exists. After recreation the restored flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio272355_track_types,
						R.array.Audio272355_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// The spinner request is recorded now and shown once the refresh menu item exists.
			if (Audio272355_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the active color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen's result is handled here; every result still reaches the
		// base class below.
		if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// The write grant alone finishes nothing; requestSetAs still checks storage
				// permission and then performs the set.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestSetAs(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// pendingRingtoneType holds the track position here, and the request code picks the type.
		// An empty grantResults array, such as after an interrupted prompt, counts as a denial.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the outcome, including codes passed to the base class,
		// so a stale request cannot run later.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The fetch item is written only when present, so onCreate reading null means no fetch was
		// running.
		if (trackInfoItem != null)
		{
			outState.putParcelable(STATE_ASYNC_TASK_URI, trackInfoItem);
		}
		outState.putString(STATE_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise no
		// value is written and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Find the scrollview in the layout to store its scroll position.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs each time the dialog is shown, so the view reflects the current trackInfo fields
		// rather than those from when it was created.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// An empty or null title falls back to the no-title string, so the title row
					// is never blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean hasArtist = false;
				// Each of the following sections (artist, album, year, stream statistics,
				// description) follows one rule: heading, divider line and text are visible only
				// for a non-empty value, and all three are GONE otherwise. Any of the three views
				// may be missing from the layout and is then skipped.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					hasArtist = true;
				}
				if (hasArtist)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean hasAlbum = false;
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					hasAlbum = true;
				}
				if (hasAlbum)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean hasYear = false;
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					hasYear = true;
				}
				if (hasYear)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = false;
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					hasShoutcast = true;
				}
				if (hasShoutcast)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = false;
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					hasDescription = true;
				}
				if (hasDescription)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the scroll view knows
						// the description's height; scrolling at once could clamp the offset to 0.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Showing the progress dialog is what starts the fetch. The work is picked by item
			// kind: live streams fetch HTML metadata, assets read a file descriptor, and other
			// items read the URL.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// A live URL that matches the last bad HTML skips the network and goes
					// straight to the info dialog with empty statistics.
					if (isNewHtml(item.url))
					{
						trackInfoItem = item;
						HtmlFetchTask.Callback callback = new Audio272355MetadataCallback(this, item);
						HtmlFetchTask metadataTask = new HtmlFetchTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					}
					else
					{
						// Same bad HTML as last time.
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoCallback callback = new Audio272355TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.url;
							// Builds the asset path from the playlist folder: folder "music" and
							// url "a.mp3" give "music/a.mp3", while a null or empty folder uses
							// the url alone.
							String audioFolder = playlist != null ? playlist.folder : null;
							String fullPath = audioFolder != null && !"".equals(audioFolder)
									? audioFolder + "/" + fileName : fileName;
							// openFd throws for a missing asset, or for one stored compressed.
							// Both end in the catch below, which shows the item's own details.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio272355ShowTrackRunnable(this, item));
							}
						}
					}
					else
					{
						UrlInfoTask remoteTask = new UrlInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// Without a fetch item there is nothing to show, so the error runnable is posted
				// to the UI thread instead.
				if (handler != null)
				{
					handler.post(new Audio272355ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. Stats are compared by reference, so only the
	 * exact object TrackResult.empty() returns counts as no statistics.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult stats)
	{
		if (stats != null && stats != TrackResult.empty())
		{
			String endLine = System.getProperty("line.separator");
			// A current song title is appended after a blank line: item title "Radio" and song
			// "Tune" give "Radio", two line separators, then "Tune".
			if (stats.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + endLine + endLine
						+ stats.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// The statistics text starts with online when streamStatus is nonzero and offline when
			// it is 0. Current/unique listeners, peak listeners, max listeners and bitrate follow,
			// one per line.
			trackInfoShoutcast = (stats.streamStatus != 0) ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			trackInfoShoutcast += endLine + getString(R.string.metadata_current_listeners,
					Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners));
			trackInfoShoutcast += endLine + getString(R.string.metadata_peak_listeners,
					Integer.valueOf(stats.peakListeners));
			trackInfoShoutcast += endLine + getString(R.string.metadata_max_listeners,
					Integer.valueOf(stats.maxListeners));
			trackInfoShoutcast += endLine + getString(R.string.metadata_bitrate,
					Integer.valueOf(stats.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so their sections stay hidden in the
		// info dialog; only the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, so a late cancel on the progress dialog finds no task. The
	 * dialog swap is posted so it runs on the UI thread wherever the callback comes from.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so the next request
					// builds a fresh one and its onPrepareDialog starts a new fetch.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, stats);
					// Each newly shown result starts at the top; only recreation restores a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progress;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								// OK and cancel both clear showingTrackInfo, so a later save does
								// not restore a dialog the user closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface arg0)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel stops the running fetch and removes the dialog. With no task
						// running, the dialog just closes and the fetch state is left as it was.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only for expandable lists, and not while the manager is saving or
		// expanding, which would also write the file.
		if (playlistExpandable)
		{
			// Save the playlist unless the manager is already saving or expanding it.
			if (!Audio272355_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancelling the status task keeps its onPostExecute from redrawing a list that is no
		// longer visible.
		if (this.cacheStatusTask != null)
		{
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		stopBlinking();
		// Both connections were bound together under serviceBinding in onStart, so either flag
		// means that connection must be released.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
		}
		if (cacheServiceBound || serviceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		serviceBinding = false;

		// Each receiver is unregistered and set to null, so the matching null check in onStart
		// registers it again on the next start.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null)
		{
			unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Dropping the cached views ends the progress loop, which stops when seekBar is null, and
		// makes updateSeekBar and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed here; onRestart or a pending request may start it again.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272355_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means the swatch gave no primary color, which leaves the controls background as it
		// was.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(
						toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	/**
	 * -1 makes the active color come from the toolbar theme; any other value is used as given. The
	 * inactive color is derived from the active one through the theme, or equals it when no
	 * toolbar theme is set.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
					activeColor);
		}
		// Playback icons and time and title texts use the active color, while shuffle and repeat
		// start inactive until their indicator methods recolor them from the current modes.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon when enabled, and removed
		// otherwise.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. Its reference is stored so the
		// spinner can expand its action view, and a spinner requested before the menu existed
		// starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels the running fetch so its callback does not act after the activity is gone, and
		// drops the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// Share text comes from the service's current track when it has one, otherwise from
			// this playlist's current item, and finally from the app name. For example, a service
			// title "Song" whose item shows its URL gives the listening-to text for "Song"
			// followed by a space and that URL.
			case R.id.share:
			{
				String message = "";
				if (this.audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUrl())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += item2.url;
					}
				}
				else if (this.playlist != null
						&& this.playlist.getCurrentIndex() != -1)
				{
					message = getListeningText(this.playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(sendIntent);
				break;
			}
			case R.id.refresh:
			{
				// List position and playback state are saved before the manager rebuilds the
				// playlist.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Shuffle choices from the menu show no toast and leave handled false, so the base
			// class also receives the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat choices need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				else
				{
					handled = false;
					break;
				}
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				else
				{
					handled = false;
					break;
				}
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// This menu choice only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
		}
		if (handled)
		{
			return handled;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "listening to" text for one track. A title gets details in brackets; for example "T"
	 * with artist "A" and album "S" gives "T (A, S)", and a web URI adds " " plus the URI. An empty
	 * title falls back to the URI with no details, and a null item gives an empty name.
	 */
	private String getListeningText(AudioItem item)
	{
		String newTitle = "";
		if (item != null)
		{
			newTitle = item.title;
			if (newTitle == null || newTitle.length() == 0)
			{
				if (item.url != null && item.url.length() > 0)
				{
					newTitle = item.url;
				}
				else
				{
					newTitle = "";
				}
			}
			else
			{
				// The three locals hold the item's artist, album and year in that order. The
				// brackets list whichever are non-empty, comma-separated: artist "A" and year "Y"
				// with no album give " (A, Y)".
				String album = item.artist;
				String pubDate = item.album;
				String shoutcast = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasPubDate = pubDate != null && pubDate.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasPubDate || hasShoutcast)
				{
					newTitle += " (";
					if (hasAlbum)
					{
						newTitle += album;
						if (hasPubDate)
						{
							newTitle += ", " + pubDate;
						}
						if (hasShoutcast)
						{
							newTitle += ", " + shoutcast;
						}
					}
					else if (hasPubDate)
					{
						newTitle += pubDate;
						if (hasShoutcast)
						{
							newTitle += ", " + shoutcast;
						}
					}
					else if (hasShoutcast)
					{
						newTitle += shoutcast;
					}
					newTitle += ")";
				}
				if (item.showsUrl())
				{
					if (newTitle.length() > 0)
					{
						newTitle += " ";
					}
					newTitle += item.url;
				}
			}
		}
		// An empty result stays empty so callers can substitute the app name.
		newTitle = newTitle.length() > 0 ? getString(R.string.listening_to, newTitle) : "";
		return newTitle;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play gives the service this playlist and asks it to play the playlist's current
				// index, or 0 with no playlist, with player type 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local playlist's current index moves and the list is redrawn, and
				// nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and confirms with a toast.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on each start, since it may have changed in settings while
		// stopped.
		this.streamType = PodcastPreferences.getPlayerType(this);
		// Both services are bound once per start, under the single serviceBinding flag.
		// BIND_AUTO_CREATE creates a service that is not running, and the connection callbacks
		// finish the setup.
		if (!serviceBound && !serviceBinding)
		{
			// Bind the Audio Service.
			serviceBinding = true;
			Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache receiver hears both a finished download and an already-cached file, and either
		// can carry the autoplay flag.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// Playback broadcasts for state, position, now-playing text, track change and errors.
		// AudioServiceReceiver ignores them unless the service plays this playlist.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		// Manager results for load, failed load, save, expand and error all go to
		// PlaylistManagerReceiver.
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Before the service connects on a first start, audioService is null and this only
		// disables the bar. The connection callback calls it again.
		this.updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload on restart. An expanded result from the manager leads
		// to a new expansion, a saved one to a reload, and other statuses change nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio272355_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Maximum age of a saved playlist = 24 hours.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves list scroll and playback state each time the screen loses focus, so setupAdapter
		// can restore the position.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens and checks the submenu items that match the modes in
		// preferences, so the checks follow changes made with the indicator buttons.
		MenuItem shuffleMenuItem  = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if (sub != null)
			{
				MenuItem item = null;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					item = sub.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					item = sub.findItem(R.id.shuffle_mode_on);
				}
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem  = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu sub = repeatMenuItem.getSubMenu();
			if (sub != null)
			{
				MenuItem item = null;
				// Defaults to the off item if the repeat mode matches no case.
				int toCheck = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						toCheck = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						toCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						toCheck = R.id.repeat_mode_all;
						break;
				}
				item = sub.findItem(toCheck);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * These setters look up their view on first use and cache it. onStop clears the title and seek
	 * bar caches so they are found again after restart.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, because it is what gets saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * A null URL counts as not new, so such live items never start an HTML fetch.
	 */
	private boolean isNewHtml(String newHtml)
	{
		if (newHtml != null
			&& !newHtml.equals(lastBadHtml))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Needs a connected cache service and a non-empty path. The path is mapped through the
	 * service's getFilePath and checked on disk, and the background status task calls this for
	 * each saved item.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// The timer is stopped only when the label is known, and the label is forced visible so a
		// stop mid-blink never leaves it hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar()
	{
		// The bar is always looked up again, because onStop cleared the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist, so seeking cannot act
			// on another playlist's track.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when the title view has not been cached yet, as
					// after onStop or playTrack cleared it, so a newer now-playing text is not
					// overwritten.
					if (this.trackTitleView == null)
					{
						this.setTrackTitle(audioService.getTrackTitle());
					}
					int current = audioService.getPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// -1 for the position or the duration shows 0:00; a playing service starts the
					// one-second progress loop.
					int total = audioService.getDuration();
					if (total != -1)
					{
						this.setTotalTime(TimeFormatter.format(total));
					}
					else
					{
						this.setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser)
					{
						// Only user drags seek, and only when this playlist is playing; the time
						// label follows the drag in either case.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(formatTime(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disable seek bar because this playlist is not playing.
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A service playing another playlist counts as not playing here, so the play button shows.
		// Exactly one of the two buttons is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The playlist index is set first, but the item comes from the adapter. Without an
			// item or a service, only the index changes and nothing plays.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updateSeekBar fetch the new track's title.
			trackTitleView = null;
			// If the connection was lost, binding with the play intent reconnects, and the
			// connection callback then refreshes the bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible and is stored as 0; setupAdapter scrolls back to
			// this stored index.
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor =
						prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (this.playlist != null)
					{
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// moves on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
	 * service is on a different playlist, the method returns early and that playlist is left
	 * alone.
	 */
	private void applyPlaylistStart(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList =
					audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.reset();
				// Index mapping is needed only when the service's list differs from the current
				// local one.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// If the service's index still holds the track the service is on, that index
					// is reused. Example: index 3 holding the current track X makes the new list's
					// current index 3; otherwise X is searched by item and then by URL in the new
					// list.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(
							serviceList.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								// Try locating by file name.
								index = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's playback state lets the list rows show the right play or
				// pause state for the current track.
				newPlaylist.playbackState =
						audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand instead; the max age limits which saved copies it accepts.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.LOAD", null,
				this, Audio272355_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio272355_PlaylistManager.class);
		// The intent carries only resource ids, so the template playlist with key, modes and owner
		// goes through the manager's static slot. It must be set before startService.
		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_NAME;
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode =
				this.getShuffleMode();
		builder.repeatMode =
				this.getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio272355_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272355_track_files);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272355_track_titles);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272355_track_descriptions);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272355_track_types);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.galrimex.lagu.pop.Audio272355.PlaylistManager.action.SAVE", null,
				this, Audio272355_PlaylistManager.class);
		intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist to save is also passed through the manager's static slot, so it is set
		// before the service is started.
		Audio272355_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once and later only given the new playlist, which keeps the
			// list's scroll and listeners.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
						new PlaylistAdapter(this,
								this,
								this,
								this.playlist,
								R.layout.audio_list_row_audio272355));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int lastIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(lastIndex);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist; a paused track from this playlist is left to resume.
			if (this.pendingRefresh && this.playlist != null && this.audioService != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing))
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The local playlist is shuffled when shuffle is turned on. The service's playlist gets the
	 * same mode and is shuffled too, unless it already has the same order as the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !serviceList.hasSameOrder(playlist))
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is saved by enum name, which getShuffleMode reads back with valueOf.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Shuffle only recolors the button with the active color; every other mode resets the
			// icon and uses the inactive color.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Preferences decide the mode, defaulting to SEQUENTIAL; valueOf throws on a stored
			// name that no longer exists. The fallbacks below run only when no preferences object
			// is returned.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message)
	{
		if (this.audioService != null)
		{
			// The service is updated first so playback follows the new mode at once; the local
			// playlist, indicator and preferences follow.
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second color filter replaces this one, so the repeat-all icon ends up in
					// the active color like the repeat-one icon.
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// As with shuffle, a stored enum name wins and OFF is the default when none is stored.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void startRefreshAnimation()
	{
		// With no refresh item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also drops any request that was still waiting for the menu.
		this.startProgressWhenReady = false;
	}

	/**
	 * True only when both sides exist and the service's playlist is this playlist by
	 * isSamePlaylist; receivers, buttons and the seek bar all rely on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();
			// Ignore any broadcasts from an audio service playing anything other than this playlist.
			if (isPlayingThisPlaylist())
			{
				// valueOf turns the state name into the enum; each state sets the buttons and the
				// blinking to match.
				if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action))
				{
					String stateExtra = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
					intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
					switch (state)
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}
							// Preparing already shows the pause button and resets the bar to 0:00
							// before audio starts.
							updatePlayPauseButtons(true);
							stopBlinking();
							// Reset the seek bar and time label.
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopping blanks the title unless it already shows the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							onPlaybackStarted();
							// updateSeekBar sets the bar's range and starts the progress loop for
							// the now-playing track.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Every state change redraws the list so rows show the current track's state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int currentPosition = intent.getIntExtra(
								"com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					}
					else
					{
						onSeekBarUpdated();
					}
				}
				else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					onNowPlayingTextReceived();
					String nowPlayingText = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track string. Text arriving while the service is
					// stopped is blanked when the title shows anything other than no-track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null
							&& audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			// Autoplay comes only with requests that asked for it; the track is found by its URL,
			// and a URL not in the playlist (-1) plays nothing.
			onCacheStateChanged();
			// A download asked for with autoplay plays its track once the file is in the cache.
			if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false))
			{
				int position = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
				if (position >= 0)
				{
					playTrack(position);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone broadcasts are received, and neither branch takes any action.
			String action = intent.getAction();
			if ("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id is the playlist position set in onCreateTrackMenu; -1 goes straight to the
		// base class.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1)
		{
			switch (item.getGroupId())
			{
				// The ringtone, notification and alarm groups each go through the write-settings
				// screen first when needed, then through the storage permission flow, with the
				// position as the second argument.
				case MENU_GROUP_RINGTONE:
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							requestSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									menuItemIndex);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									menuItemIndex);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							requestSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
									menuItemIndex);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
									menuItemIndex);
						}
					}
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							requestSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									menuItemIndex);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									menuItemIndex);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (showShareMenu)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							// Share uses the same listening text as the action bar share, with the
							// app name when the item gives none.
							AudioItem item2 = playlist.getItem(menuItemIndex);
							boolean haveAudioItem = item2 != null;
							if (haveAudioItem)
							{
								String message = getListeningText(item2);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						}
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(menuItemIndex);
						if (item2 != null)
						{
							// The fetch item is recorded and the progress dialog shown;
							// onPrepareDialog then starts the matching fetch.
							item2.source.isLive();
							trackInfoItem = item2;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(menuItemIndex);
						if (item2 != null)
						{
							// Only downloadable, non-live items download. A bound cache service is
							// called directly; otherwise an intent with AUTOPLAY true starts it,
							// so the track plays once cached.
							if (item2.isDownloadable() && !item2.source.isLive())
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(item2.url, false, true);
								}
								else
								{
									Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item2.url);
									intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
									this.startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case MENU_GROUP_STREAM:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(menuItemIndex);
						if (item2 != null)
						{
							// Same as the download group, but with autoplay off, so the file is
							// only cached.
							if (item2.isDownloadable() && !item2.source.isLive())
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(item2.url, false, false);
								}
								else
								{
									Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item2.url);
									intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; with none, the choice does nothing.
					if (playlist != null && this.audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(menuItemIndex);
						if (item2 != null)
						{
							this.audioCacheService.cancelDownload(item2.url);
						}
					}
					break;
				case MENU_GROUP_PLAY_TRACK:
				{
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_RESET:
				{
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_PLAY_PAUSE:
				{
					// Pause and stop act only when the service plays this playlist and the menu's
					// position is its current track.
					if (audioService != null
							&& playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						this.startService(intent);
					}
				}
				break;
				case MENU_GROUP_STOP:
				{
					if (audioService != null
							&& playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						this.startService(intent);
					}
				}
				break;
				case MENU_GROUP_RESET_CACHE_PROGRESS:
				{
					if (audioService != null && playlist != null)
					{
						boolean reset;
						// For the playing track the service seeks to 0 and the stored cache
						// progress is reset. For other tracks only the stored progress is reset,
						// which needs the cache service, and the list redraws only when something
						// was reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(menuItemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null)
							{
								this.audioCacheService.setProgress(
										this.playlist.getUri(menuItemIndex),
										0);
							}
							reset = true;
						}
						else if (this.audioCacheService != null)
						{
							// No change to the track, but the position in the cache data is reset to 0.
							this.audioCacheService.setProgress(
									this.playlist.getUri(menuItemIndex),
									0);
							reset = true;
						}
						else
						{
							reset = false;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case MENU_GROUP_DELETE_CACHED_FILE:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(menuItemIndex);
						if (item2 != null)
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.deleteCachedFile(item2.url);
							}
							else
							{
								Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item2.url);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base result directly, skipping the handled flag.
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Every item uses the position as its id so onContextItemSelected can find the track.
		// Invalid positions get no menu items.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item appears only on devices with telephony, which matches the check
			// setAs makes.
			if (this.showRingtoneMenu && this.hasPhoneService())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationMenu)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmMenu)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareMenu)
			{
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
			// Cache items appear only for downloadable, non-live items. Cancel download also needs
			// the cache service bound, because its handler calls the service directly.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
			{
				menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_download);
				if (audioCacheService != null)
				{
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				menu.add(MENU_GROUP_RESET, position, 0, R.string.audio_context_menu_play_download);
				menu.add(MENU_GROUP_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
			// Pause and stop appear only for the current track of the playlist the service is
			// playing.
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				menu.add(MENU_GROUP_PLAY_PAUSE, position, 0, R.string.audio_context_menu_pause);
				menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null)
			{
				menu.add(MENU_GROUP_RESET_CACHE_PROGRESS, position, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the same one as before, in which case it receives the new list below.
				boolean serviceHasPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList =
						Audio272355_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// The loaded list takes its modes from preferences, then gets the service's
					// position mapping, the adapter contents and the indicators.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistStart(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back right away, so the file reflects the modes
					// and position applied above.
					savePlaylist();
					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					onPlaybackStarted();
					// Seek bar, play/pause buttons and blinking are brought up to date for the
					// newly installed playlist.
					updateSeekBar(); // Includes synchronizing play/pause button.
					onSeekBarUpdated();
					// Begin blinky if needed.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					onCacheStateChanged();
				}
			}
			else if ("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too-old saved copy leads to building the playlist from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same installation as for a load, minus the save (the expand request asked the
				// manager to save) and minus the seek bar update.
				boolean serviceHasPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList =
						Audio272355_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistStart(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					onCacheStateChanged();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galrimex.lagu.pop.Audio272355.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on an unknown status name; only a failed expansion stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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
	 * Reconciles the cache service's per-track records with the playlist and the playback service
	 * off the UI thread. The result tells onPostExecute whether any record changed.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object>
	{
		Audio272355 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// The playlist is read once, since a broadcast may replace it on the UI thread meanwhile.
			final Playlist taskPlaylist = activity.playlist;
			if (taskPlaylist != null && activity.audioCacheService != null)
			{
				// validate is the cache-enabled setting. A saved flag stays set only when validate
				// is on and the file exists: with validate off, every saved flag is cleared, even
				// when the file is present.
				boolean validate = CacheSettings.isCacheEnabled();
				boolean restartQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistPlaying = taskPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// Every later use of currentTrack is paired with playlistPlaying, so when
					// another playlist plays, the comparison with AudioItem.empty() has no effect.
					AudioItem playingItem = playlistPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = taskPlaylist.size();
					for (int i = 0; i < length; i++)
					{
						if (isCancelled())
						{
							break;
						}
						// Synchronize the load state of all the tracks with the cache service.
						AudioItem item = taskPlaylist.getItem(i);
						if (item != null)
						{
							String filePath = item.url;
							// This is the track the audio service is playing or paused.
							boolean currentTrack = item.isSameTrack(playingItem);
							if (activity.audioCacheService.contains(filePath))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
								if (cacheItem.saved
										&& !(validate && activity.isCachedFileAvailable(filePath)))
								{
									activity.audioCacheService.setSaved(filePath, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto download on, a QUEUED item is requested again if it is
								// downloadable and not live.
								if (restartQueued && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable()
											&& !item.source.isLive())
									{
										activity.audioCacheService.download(item.url, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !currentTrack))
								{
									activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record is then set from the service: STREAMING
							// or PLAYING while it plays, PAUSED while paused, and unchanged
							// otherwise.
							if (playlistPlaying && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the saved flags are checked, using the same
					// rule as above.
					int length = taskPlaylist.size();
					for (int i = 0; i < length; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = taskPlaylist.getItem(i);
						if (item != null)
						{
							String filePath = item.url;
							if (activity.audioCacheService.contains(filePath)
									&& activity.audioCacheService.getItem(filePath).saved
									&& !(validate && activity.isCachedFileAvailable(filePath)))
							{
								activity.audioCacheService.setSaved(filePath, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (taskPlaylist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean arg = (Boolean) result;
			// Runs on the UI thread; the list redraws only when a record changed and the task was
			// not cancelled, for example by onStop.
			if (!isCancelled() && arg && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
