/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView, mirrors a bound AudioService
 * and sends it commands as start-service intents, and shows each track's cache state kept by a
 * bound AudioCacheService. onCreate builds the playlist from resource arrays or asks
 * Audio273269_PlaylistManager to load or expand it; the manager's broadcasts hand the result back
 * through PlaylistManagerReceiver. onStart binds both services and registers four receivers, and
 * onStop saves the playlist, unbinds and unregisters, so service callbacks arrive only between
 * those calls. Context menus chain permission prompts before a sound is set, and a progress dialog
 * leads to a details dialog for track info.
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
import java.util.Observable;
import java.util.Observer;

/**
 * Implements three listener interfaces so the control buttons and the playlist adapter call back
 * into this one object; refreshList passes this three times when it builds the PlaylistAdapter,
 * and onCreate registers this as the click listener of every control button it finds.
 */
public class Audio273269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    // Dialogs
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO is the progress dialog, and its
     * onPrepareDialog is what starts the metadata fetch; DIALOG_TRACK_INFO is the details dialog
     * that shows what the fetch produced.
     */
    protected static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    protected static final int RINGTONE_MENU = 1;
    /**
     * Context menu group ids. Each item's group id picks the action and its item id carries the
     * playlist index, and onContextItemSelected reads both. RINGTONE_MENU, NOTIFICATION_MENU and
     * ALARM_MENU also serve as permission request codes, so ensureStoragePermission and
     * onRequestPermissionsResult can map a permission result back to a sound type.
     */
    protected static final int NOTIFICATION_MENU = 2;
    protected static final int ALARM_MENU = 3;
    protected static final int SHARE_MENU = 4;
    protected static final int TRACK_INFO_MENU = 6;
    protected static final int DOWNLOAD_MENU = 11;
    protected static final int DOWNLOAD_NOPLAY_MENU = 12;
    protected static final int CANCEL_DOWNLOAD_MENU = 13;
    protected static final int PLAY_MENU = 14;
    protected static final int PLAY_IN_NEW_TASK_MENU = 15;
    protected static final int PAUSE_MENU = 16;
    protected static final int STOP_MENU = 17;
    protected static final int PLAY_FROM_BEGINNING_MENU = 18;
    protected static final int DELETE_FILE_MENU = 19;
    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The scroll
     * position and player state go to getPreferences instead, which is this activity's own private
     * file, so the two sets are kept apart.
     */
    private static final String KEY_PREFERENCES = "com.galrimex.lagu.pop.AudioActivity";

    /**
     * Last text placed in the track title view. setTrackTitle records it even when the view is
     * missing, onSaveInstanceState stores it under BUNDLE_STATUS_TEXT, and the Stopped and
     * now-playing handlers compare it against the no-track string to decide whether a title is
     * still on screen.
     */
    private String statusText;
    /**
     * Set when the bound service connects and cleared in onDestroy. Most playback paths check it
     * for null and quietly skip their action until the service is connected.
     */
    private AudioService audioService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private View trackInfoView;
    private int toolbarColor;

    /**
     * -1 until onCreate resolves it; the resolved id is passed to AppNameResolver whenever share
     * text has to fall back to the app name.
     */
    int appLabelRes = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private PlayerType playerType = PlayerType.STREAM;
    private static boolean enabled = true;

    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, prev, next and both time texts. applyThemeColors overwrites it on
     * creation and again when the toolbar palette is ready, and derives accentColor, the tint for
     * inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Looked up again by updateSeekBar on every call and set to null in onStop, so it never
     * outlives a start-stop cycle.
     */
    private SeekBar seekBar;

    // Theme helper
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Contents of the track details dialog. They are filled before DIALOG_TRACK_INFO is shown,
     * saved in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after a
     * configuration change; trackInfoScrollY restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Instance state constants
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for lastTrackInfoHtml; the stored value is a stream URL, as written by
     * ShoutcastParserRunnable.
     */
    private static final String BUNDLE_LAST_TRACK_INFO_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Set when startRefreshBlink runs before the options menu exists; onCreateOptionsMenu sees it
     * and starts the refresh animation once refreshMenuItem has been found. Saved across
     * recreation so a running expansion keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is open; its OK button and cancel both reset it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched. Non-null means a lookup is under way or about to start,
     * and onSaveInstanceState stores it as a parcelable so a recreated activity can resume the
     * fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo and the observers clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status could not be read; isNewTrackInfoHtml compares
     * against it so the same stream is not fetched again. Volatile so a write made on another
     * thread is seen by the next read.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Whether the track list comes from the playlist manager rather than being built in place; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point at which both the playlist and the service are available plays
     * track 0 and clears the flag; onCreate resets it to false before loading.
     */
    private boolean pendingRestore;
    @SuppressWarnings("unused")
    private boolean retainingConfig;
    /**
     * The playlist shown on screen. After onServiceConnected finds that the service already holds
     * the same playlist, this field points at the service's own instance, so index and mode
     * changes made here are seen through the service's reference as well.
     */
    private Playlist playlist;
    // Service instance variables
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the seek bar and
     * blinking time, then reconciles playlists: a null or empty service playlist receives this
     * one, while a service already holding the same playlist hands its instance to this activity
     * and the adapter, so both show the same index and state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // This is called when the connection with the service has been established, giving us the object we can use to interact with the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused track on this playlist, or any paused track while no playlist is built yet,
            // starts the elapsed-time blink.
            if ((playlist == null || isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                pauseTimeDisplay();
            }

            if (playlist != null && audioService != null)
            {
                Playlist aP = audioService.getPlaylist();
                // The service gets this playlist with startIndex 0 and autoplay off, as every
                // hand-over in this class does.
                if (aP == null || aP.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(aP))
                {
                    // Adopts the service's instance instead of the locally built one so the list
                    // shows the track and state the service is really on.
                    playlist = aP;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(aP);
                    }
                }
                // A restore requested before the service was connected is carried out here,
                // playing the first track.
                if (pendingRestore)
                {
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            // Redraws both indicators after the hand-over so they match the stored shuffle and
            // repeat modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Clears only serviceBound; because of that, a later playTrack binds again with its play
        // intent.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's cache file and starts a CacheStateTask
     * that reconciles each track's cache state in the background; on disconnect, drops the bound
     * flag and cacheListener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("Audio273269_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio273269.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Found in onCreate and used without null checks in playTrack, onClick and the service
     * receiver, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gates for the sound and share context menu entries. They start true and are not changed
     * anywhere in this class; onContextItemSelected checks them again before acting, so a disabled
     * entry does nothing even if selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The operation (a menu group id) and the track index waiting on a permission. Both are -1
     * when nothing is pending; they are set before any prompt and reset after the result arrives
     * or the user refuses.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Null until onCreateOptionsMenu runs, and null when the playlist is not expandable; while it
     * is null startRefreshBlink defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flips on each BlinkTimer tick, so the elapsed time alternates between visible and invisible
     * while playback is paused; resumeTimeDisplay stops the timer and forces the view visible
     * again.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the elapsed time on every tick
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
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
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; a fresh one starts each time the cache service connects.
     */
    private CacheStateTask cacheStateTask;

    /**
     * cacheBindRequested is set when bindService is called and cacheBound on connect; onStop
     * unbinds if either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCache cacheListener;
    private AudioCacheService cacheService;

    /**
     * Read once in onCreate; it stays -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Created on the thread that builds the activity, so runnables posted by the track-info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and elapsed time, then reposts itself on the
     * seek bar one second later while playback continues, so the loop ends by itself once the
     * service stops playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is connected, the URL is non-empty and the file the cache
     * service maps it to exists on disk; an empty or null URL returns false without touching the
     * file system.
     */
    private boolean isCachedFile(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses its action as group id and the row
     * index as item id, which onContextItemSelected relies on. Download entries appear only for
     * downloadable, non-live items, cancel only while the cache service is connected, and pause
     * and stop only for the service's current track in this playlist.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report a phone radio through
            // isCellularPhone.
            if (ringtoneMenuEnabled && isCellularPhone())
            {
                menu.add(RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_MENU, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(ALARM_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(SHARE_MENU, index, 0, R.string.audio_context_menu_share);
            }
            // Live items get no download entries; a missing item also skips them because of the
            // null check.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
            {
                menu.add(DOWNLOAD_MENU, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_NOPLAY_MENU, index, 0, R.string.audio_context_menu_download);
                if (cacheService != null)
                {
                    menu.add(CANCEL_DOWNLOAD_MENU, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(PLAY_IN_NEW_TASK_MENU, index, 0, R.string.audio_context_menu_play_download);
                menu.add(DELETE_FILE_MENU, index, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(PLAY_MENU, index, 0, R.string.audio_context_menu_play);
            // Pause and stop apply only to the row that is current in this playlist while the
            // service holds the same playlist.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                menu.add(PAUSE_MENU, index, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_MENU, index, 0, R.string.audio_context_menu_stop);
            }
            // Restart needs the service, since it seeks it or resets the cached resume position.
            if (audioService != null)
            {
                menu.add(PLAY_FROM_BEGINNING_MENU, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio273269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array shared by the app's screens.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether up-navigation is allowed is decided by the shared ParentChecker with the
        // material key.
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the user granted the permission, the stored operation
     * continues with the storage check; otherwise the pending request is dropped. All codes then
     * reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingRequestCode != -1)
                    {
                        ensureStoragePermission(pendingRequestType, pendingRequestCode);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Playback commands go to the service as start-service intents
     * built from the service's own action names. Prev and next move the service when it plays this
     * playlist; otherwise they only move this playlist's cursor and redraw the list, and without a
     * playlist they show an error toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Hands this playlist over before sending play, so the TRACK_INDEX extra
                    // refers to it; without a playlist the index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingCurrentPlaylist implies audioService is non-null, which the intent
                // construction below relies on.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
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
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches back to SEQUENTIAL, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances the repeat mode in a cycle, OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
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
     * The item id is the playlist index written by onCreateTrackMenu, and the group id picks the
     * action; an id of -1 and unknown groups go to the superclass. Handled groups report processed
     * even when a guard, such as a missing playlist, makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int menuId = item.getItemId();
        boolean processed = false;

        if (menuId != -1)
        {
            processed = true;

            switch (item.getGroupId())
            {
                // Setting a sound first needs the system write-settings permission. With it,
                // ensureStoragePermission checks storage access next; without it, the user is sent
                // to the settings screen and onActivityResult resumes the chain with the stored
                // type and index.
                case RINGTONE_MENU:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(RINGTONE_MENU, menuId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_MENU, menuId);
                        }
                    }
                    break;

                case NOTIFICATION_MENU:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(NOTIFICATION_MENU, menuId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_MENU, menuId);
                        }
                    }
                    break;

                case ALARM_MENU:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(ALARM_MENU, menuId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_MENU, menuId);
                        }
                    }
                    break;

                // Shares one text line built by buildNowPlayingText; when that is empty, a generic
                // line with the app name is used instead.
                case SHARE_MENU:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null)
                            {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both branches store the item and open the progress dialog; onPrepareDialog then
                // picks the fetch by whether the item is live.
                case TRACK_INFO_MENU:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (!audioItem.source.isLive())
                            {
                                pendingTrackItem = audioItem;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            }
                            else
                            {
                                pendingTrackItem = audioItem;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Downloads without playing. A connected cache service is called directly;
                // otherwise the same request goes to AudioCacheService as a DOWNLOAD intent
                // carrying the URL and the autoplay flag, which starts the service when it is not
                // running.
                case DOWNLOAD_NOPLAY_MENU:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Same as above but with autoplay on; AudioCacheServiceReceiver plays the track
                // when a cache broadcast returns the URL with the autoplay flag set.
                case DOWNLOAD_MENU:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;


                // Cancelling needs the connected service; there is no intent fallback here.
                case CANCEL_DOWNLOAD_MENU:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Plays the chosen row through playTrack, exactly as PLAY_MENU does.
                case PLAY_IN_NEW_TASK_MENU:
                {
                    playTrack(menuId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PLAY_MENU:
                {
                    playTrack(menuId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Acts only when the chosen row is the current track of the service's playlist;
                // startIndex and autoplay are reset before the pause intent goes out.
                case PAUSE_MENU:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (currentPlaylist && playlist.isCurrentIndex(menuId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case STOP_MENU:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (currentPlaylist && playlist.isCurrentIndex(menuId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Restarting the current track seeks the service to 0 and also clears the cached
                // resume position; for any other row only the cached position is reset, which
                // needs the cache service. The list is redrawn only when one of these happened.
                case PLAY_FROM_BEGINNING_MENU:
                {
                    boolean done = false;

                    if (audioService != null && playlist != null)
                    {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (currentPlaylist && playlist.isCurrentIndex(menuId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            done = true;

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(menuId), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuId), 0);
                            done = true;
                        }

                        if (done)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the connected service, or through a DELETE
                // intent to AudioCacheService when the service is not bound.
                case DELETE_FILE_MENU:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Sets up controls and list, restores saved state, then obtains the playlist. The order
     * matters: saved flags are read before the playlist branch because restoringTrackInfo decides
     * the maximum age passed to the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273269_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID as inflated id leaves the inflated
        // layout's own id in place, and a failed inflate hides the stub.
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

        // Button references are cached in fields; updatePlayPauseButtons repeats the lookup if
        // they are still null.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on content, which lets RecyclerView skip re-measuring on data
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AppNameResolver.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restore instance state if we are being recreated
        if (savedInstanceState != null)
        {
            // Restores the dialog and status state written by onSaveInstanceState; a pending item
            // or an open details dialog marks that track info is being restored.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(BUNDLE_LAST_TRACK_INFO_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO_ITEM);

            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // The title view is updated with the saved text straight away, so it shows before the
            // service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE_PLAYLIST);
        }

        // Load/restore the playlist and create the adapter if necessary
        pendingRestore = false;

        // Starts no new load while the playlist manager reports that it is loading or expanding;
        // in that case only the flags are set on a fresh start, and the refresh animation resumes
        // if an expansion is running.
        if (!Audio273269_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the saved JSON file by the playlist manager:
            // with a maximum age of 0 while a track-info dialog is being restored, otherwise with
            // 24 hours, which is 86,400,000 ms.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273269_track_types, R.array.Audio273269_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                if (showingTrackInfo || restoringTrackInfo)
                {
                    loadPlaylist(0);
                }
                else
                {
                    loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
                }
            }
            else
            {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio273269/playlist_755048_495624_273269";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio273269_track_files, R.array.Audio273269_track_titles, R.array.Audio273269_track_descriptions, R.array.Audio273269_track_types);
                playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273269_track_types, R.array.Audio273269_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273269_PlaylistManager.isExpanding(this))
            {
                startRefreshBlink();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // As a Java int this literal equals -1, which applyThemeColors treats as a request to take
        // the color from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Builds the two dialogs of the track-info flow. The details dialog inflates a fresh view and
     * keeps it in trackInfoView for onPrepareDialog to fill; the progress dialog's cancel stops a
     * running task and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Only a running task is cancelled and cleared; without one the dialog
                        // simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps share as an always-shown action when enabled and keeps refresh only for expandable
     * playlists. A refresh requested before the menu existed is started here through
     * startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshBlink();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished metadata task and drops the service reference after the superclass
     * tear-down.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles the toolbar menu. Refresh stores the scroll position and player state first, then
     * asks the playlist manager to expand again. Shuffle items change the mode but leave processed
     * false, so the superclass also sees them; repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Answers with the no-current-track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
            {
                savePreferences();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // When the service has a track, the text uses its title, unless that is the no-track
            // placeholder, plus the URL for items that show it; otherwise the playlist's current
            // row is described; failing both, a generic line with the app name is shared.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getTrackTitle();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
            }

            // Sends stop to the service and reports the item handled even when the service is not
            // connected.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

            default:
                processed = false; // Allow super() to be called below
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the details dialog it fills every section
     * from the trackInfo fields; for the progress dialog it starts the fetch that suits
     * pendingTrackItem, so showing DIALOG_GET_TRACK_INFO is what actually begins the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty or null title shows the no-title string instead of a blank line.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a divider line and a text: all three are
                // shown when the value is non-empty and all three hidden otherwise, so an empty
                // field leaves no stray heading.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling before layout would have no content height to move through.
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
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Live streams fetch a status page unless the same stream failed last time, in which
            // case the details dialog shows an empty result at once; other items read file
            // metadata, from the app's assets or from the URL.
            AudioItem currentTrackItem = pendingTrackItem;
            if (currentTrackItem != null)
            {
                if (currentTrackItem.source.isLive())
                {
                    // Don't fetch the status again for a stream whose status could not be read last time
                    if (isNewTrackInfoHtml(currentTrackItem.url))
                    {
                        pendingTrackItem = currentTrackItem;
                        HtmlFetchTask.Callback listener = new Audio273269TrackResultCallback(this, currentTrackItem);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{currentTrackItem.url});
                    }
                    else
                    {
                        showTrackInfo(currentTrackItem, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = currentTrackItem;
                    TrackInfoCallback listener = new Audio273269TrackInfoCallback(this, currentTrackItem);

                    if (currentTrackItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String trackUrl = currentTrackItem.url;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            // Asset items live under the playlist's folder when it has one: for
                            // folder songs and url a.mp3 the opened path is songs/a.mp3.
                            if (trackFolder != null && !"".equals(trackFolder))
                            {
                                trackUrl = trackFolder + "/" + trackUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // basic info is shown through a runnable posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio273269ShowTrackInfoTask(this, currentTrackItem));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{currentTrackItem.url});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio273269TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; a repeat mode outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed to requestPermissions, which picks the sound type;
     * the track index comes from pendingRequestCode. Only a granted first result proceeds, and
     * both pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_MENU:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_MENU:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_MENU:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * When coming back to an expandable playlist, refreshes ads and asks the playlist manager
     * again: an expanded playlist is expanded anew, and a saved one is reloaded with the 24-hour
     * maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Refresh ads
            AdManager.refresh();
            PlaylistStatus status = Audio273269_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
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
        // Marks that the instance is being retained for a configuration change; onPause sets the
        // flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The description scroll offset is read from the live
     * view only while the details dialog is open; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO_ITEM, pendingTrackItem);
        }

        outState.putString(BUNDLE_LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_EXPANDABLE_PLAYLIST, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds both services once per start cycle, registers the four
     * receivers and then refreshes the seek bar. The AudioService bind intent carries the START
     * action and player type 0.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both binds are guarded by the audio flags alone; the cache bind is requested alongside
        // the audio one and tracked by cacheBindRequested.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null)
        {
            // Broadcasts for downloads that finished or were already cached feed
            // AudioCacheServiceReceiver's autoplay handling.
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audio273269.AudioCacheServiceReceiver();
            this.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, text, position, track and error changes go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio273269.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio273269.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // Playlist manager results go to PlaylistManagerReceiver; the saved broadcast is
            // received but needs no work there.
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio273269.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work and the blink timer, releases both bindings and all receivers, and clears
     * cached views so they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio273269_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop the cache state task
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        resumeTimeDisplay();
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the title view also makes the next updateSeekBar write the service's title into
        // it.
        trackTitleView = null;
        seekBar = null;

        stopRefreshBlink();
    }

    /**
     * Called with the toolbar palette: a value other than -1 becomes the control bar background,
     * and the title color is passed on as the tint, where -1 makes applyThemeColors read the theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColorResId, int titleTextColor)
    {
        if (primaryColorResId != -1)
        {
            toolbarColor = primaryColorResId;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Inflates the screen layout that holds the music controls stub, the recycler and the ad
        // container.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the event name from the activity type; it always yields audio_event.
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when the argument is -1 and
     * the theme attribute resolves. accentColor is then the theme's inactive shade of it, or the
     * same color when there is no toolbar theme. Play, pause, prev, next and both time texts get
     * the primary tint, the shuffle and repeat indicators the accent.
     */
    private void applyThemeColors(int themeToolbarTitleColor)
    {
        if (themeToolbarTitleColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            primaryColor = themeToolbarTitleColor;
        }

        accentColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Before API level M apps need no runtime grant to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;

        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * True for a non-null URL that differs from the last stream whose status could not be read; a
     * null URL returns false.
     */
    private boolean isNewTrackInfoHtml(String url)
    {
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    /**
     * Second step of the set-as-sound chain. With storage write access it sets the sound at once
     * and clears the pending request; without it, it asks the system, first explaining in a dialog
     * when the platform says a rationale should be shown. The request code is the operation type,
     * which onRequestPermissionsResult maps back to a sound type.
     */
    private void ensureStoragePermission(int operationType, int menuId)
    {
        this.pendingRequestType = operationType;
        this.pendingRequestCode = menuId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before requesting the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestType, which equals operationType
                                // because it was set at the start of this method.
                                ActivityCompat.requestPermissions(Audio273269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operationType);
            }
        }
        else
        {
            switch (operationType)
            {
                case RINGTONE_MENU:
                    setItemAsSound(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU:
                    setItemAsSound(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MENU:
                    setItemAsSound(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; its result returns to onActivityResult with code 50. Refusal or cancel clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int operationType, int menuId)
    {
        this.pendingRequestType = operationType;
        this.pendingRequestCode = menuId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age; the manager's broadcasts come back to PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.LOAD", null, this, Audio273269_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio273269_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, so it is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.SAVE", null, this, Audio273269_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio273269_playlist.json");
        Audio273269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Formats a track for sharing: the title, then whichever of artist, album and year are present
     * in parentheses separated by commas, then the URL when the item shows it; a track with no
     * title uses its URL. For title Song, artist Band and nothing else, the inner text is Song
     * (Band), wrapped by the listening_to string. Returns an empty string when nothing is
     * available.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            message = audioItem.title;
            if (message != null && message.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    message += " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                        {
                            message += ", " + album;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }
                    message += ")";
                }

                if (audioItem.showsUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += audioItem.url;
                }
            }
            else
            {
                message = (audioItem.url != null && audioItem.url.length() > 0) ? audioItem.url : "";
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Fills the details fields for a live stream. With a real result the title gets the stream's
     * current song after a blank line, and the trackInfoShoutcast section lists online state,
     * listeners, peak, maximum and bitrate on separate lines; with null or the empty result only
     * the item's title shows. Artist, album and year are cleared and the description comes from
     * the playlist item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackResult result)
    {
        if (result != null && result != TrackResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                // For item title Radio and song title Tune this yields Radio, an empty line, then
                // Tune.
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch finishes. It clears the task state at once and posts the UI work to the
     * handler, so it also works when called off the UI thread; the posted step closes the progress
     * dialog, fills the fields, resets the scroll and shows the details dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(audioItem.url);
                }
            });
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A service holding a playlist of another identity keeps its own and receives nothing. For
        // the same identity, the new playlist's cursor is pointed at the track the service plays:
        // the service's index is kept when it still matches the service's current item, otherwise
        // the item is searched by equality and then by URL, and an index not found leaves the
        // cursor alone.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service's playlist equals the activity's current one, the index search
                // is skipped and only the playback state is copied before the hand-over.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list shows the right play, pause
                // or stop marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; the cancel
     * listener covers dismissal by the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so quick repeated taps replace its text instead of stacking toasts; an
     * empty or null message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * Any phone type other than NONE counts as cellular; when no TelephonyManager is available the
     * device is assumed to be a phone.
     */
    private boolean isCellularPhone()
    {
        boolean cellPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            cellPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return cellPhone;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and with a playlist its playback
     * state name and current index, in the activity's private preferences; refreshList scrolls
     * back to listIndex. commit writes synchronously.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1)
            {
                scrollPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter; if the adapter has no
     * item at that index nothing plays. The service gets this playlist and a play intent with the
     * index; when not bound, the same intent is used to bind, otherwise the seek bar is refreshed
     * at once. Clearing trackTitleView makes updateSeekBar write the new title.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Time views are looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it still gets saved
     * with the instance state.
     */
    private void setTrackTitle(String title)
    {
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
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resumeTimeDisplay()
    {
        // Stops the blink timer and makes the time visible at once.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer so the elapsed time flashes while playback is paused.
     */
    private void pauseTimeDisplay()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Looks the seek bar up anew each call and syncs it with the service, but only while the
     * service plays this playlist; otherwise the bar is disabled. With a track the maximum is the
     * duration, position and times are copied, and the one-second progress loop starts if playing.
     * User drags seek the service only while it plays this playlist.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a track the bar stays enabled at 0, and the time texts are left as
                    // they were.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. A playlist built from an expander with the key and stored
     * modes, but without the resource arrays, is put in the manager's static slot first; the
     * refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio273269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273269_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio273269/playlist_755048_495624_273269";
        playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio273269_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273269_track_files);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273269_track_titles);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273269_track_descriptions);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273269_track_types);

        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio273269_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshBlink();
    }

    /**
     * Final step of the set-as-sound chain: requires mounted external storage, a valid index and a
     * non-live item, and refuses a ringtone on devices without a phone radio. The work goes to
     * SetRingtoneService with the item, the playlist folder and the type; each refusal shows its
     * own toast.
     */
    private void setItemAsSound(int menuId, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(menuId))
                {
                    audioItem = playlist.getItem(menuId);
                }

                if (audioItem != null)
                {
                    if (!audioItem.source.isLive())
                    {
                        if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, stores it under
     * PLAYLIST_MODE and redraws the indicator. Turning shuffle on reshuffles the activity
     * playlist, and the service playlist only when its order differs from the activity's, so a
     * shared or identically ordered playlist is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist t = (audioService != null) ? audioService.getPlaylist() : null;
        if (t != null)
        {
            t.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !t.hasSameOrder(playlist)))
            {
                t.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultValue));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Shuffle on tints the icon with primaryColor; off and any other mode reset the icon and use
     * the dimmer accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor; the later setColorFilter call is the one
     * that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter; the activity playlist and
     * the REPEAT_MODE preference are updated too, and a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, defaulting to OFF; valueOf throws IllegalArgumentException for
     * an unknown stored name. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultValue));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service is connected and holds the same playlist as the one shown, by
        // isSamePlaylist; most UI updates driven by the service are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then scrolls to
     * the saved listIndex. A pending restore plays track 0 only when the service is stopped, or
     * paused on another playlist, and is cleared either way.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273269);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int scrollPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (pendingRestore && playlist != null && audioService != null)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(0);
                }
                pendingRestore = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a busy indicator; if the menu has not been built
     * yet, records the request so onCreateOptionsMenu starts it.
     */
    private void startRefreshBlink()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and drops any deferred start request.
     */
    private void stopRefreshBlink()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Brings the cache states of the playlist's tracks up to date in the background
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the background pass reads the activity's
         * playlist and both services directly, so execute takes no arguments.
         */
        Audio273269 activity;

        /**
         * Walks every track until cancelled. A saved flag is cleared unless caching is enabled and
         * the file is really on disk. With the audio service connected, queued items start
         * downloading when auto-download is on, PLAYING or STREAMING marks on tracks other than
         * the current one become STOPPED, and the current track is marked from the service's
         * state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated = false;
            final Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                boolean removeUnlistedCacheFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                String url;

                if (activity.audioService != null)
                {
                    boolean currentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist, currentPlaylist is false, so the current-track marking
                    // below is skipped for every row.
                    currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            url = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved && !(removeUnlistedCacheFiles && activity.isCachedFile(url)))
                                {
                                    activity.cacheService.setSaved(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!currentPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            if (currentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved flags are reconciled.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            url = audioItem.url;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved && !(removeUnlistedCacheFiles && activity.isCachedFile(url)))
                                {
                                    activity.cacheService.setSaved(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because this raw AsyncTask passes Object between its steps.
            return new Boolean(updated);
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object updatedObj)
        {
            final Boolean updated = (Boolean) updatedObj;
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }
    }

    /**
     * Looks the downloaded URL up in this playlist and plays it when the autoplay flag is set; a
     * URL not found (index -1) is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A download asked for with autoplay plays its track once the file is in the cache
            if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false))
            {
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0)
                {
                    playTrack(index);
                }
            }
        }
    }

    // This is the main broadcast receiver for the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service plays this playlist. State changes update
         * title, buttons, seek bar and blink, then redraw the list; the STATE extra must be a
         * PlaybackState name for valueOf. Position broadcasts move the bar, text changes set the
         * title, and errors show their message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            // Preparing already shows pause and a zeroed bar so the controls
                            // respond before playback actually starts.
                            updatePlayPauseButtons(true);
                            resumeTimeDisplay();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            resumeTimeDisplay();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            pauseTimeDisplay();
                            break;

                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) Audio273269.this.findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resumeTimeDisplay();

                            // After a stop the title is blanked, unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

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
                        int seekPosition = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows the no-track string; while stopped, new text becomes blank
                    // as long as some title other than that string is on screen.
                    String nowPlayingText = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes the playlist manager's results. For loaded or expanded playlists the new playlist
         * gets the stored modes, is synced to the service, shown and has its indicators redrawn; a
         * loaded one is also saved again and the seek bar refreshed. A not-loaded result triggers
         * a fresh expansion, and only an ERROR_EXPANDING error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service is connected and
                // holds no playlist or the same one. A null service gives false, which also keeps
                // the dereference below from running.
                boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not in the
                // intent.
                Playlist p = Audio273269_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                pauseTimeDisplay();
                            }
                        }
                    }
                }
            }
            else if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio273269_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no playlist came back, so the indicator never stays on after
                // an expansion.
                stopRefreshBlink();
            }
            else if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galrimex.lagu.pop.Audio273269.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // PlaylistStatus.valueOf needs the exact constant name in the STATUS extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshBlink();
                            break;
                    }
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

            if (!"com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives the status of a live stream and shows it
    static final class ShoutcastParserRunnable implements Observer
    {
        /**
         * Holds the activity and the track being queried; update hands a TrackResult to
         * showTrackInfo, and any other payload counts as a failed read.
         */
        private final Audio273269 activity;
        private final AudioItem trackItem;

        ShoutcastParserRunnable(Audio273269 activity, AudioItem trackItem)
        {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public void update(Observable observable, Object data)
        {
            if (data instanceof TrackResult)
            {
                activity.showTrackInfo(trackItem, (TrackResult) data);
            }
            else
            {
                // Remember the stream so its status is not requested again
                activity.lastTrackInfoHtml = trackItem.url;
                activity.showTrackInfo(trackItem, TrackResult.empty());
            }
        }
    }

    // Receives the metadata read from a local asset or a remote file and shows it
    static final class TrackInfoRunnable implements Observer
    {
        /**
         * Observer for file metadata: a delivered AudioItem supplies title, artist, album, year
         * and description, and any other payload falls back to the playlist item itself. Task
         * state is cleared at once and the dialog work is posted to the activity's handler, so it
         * runs on the UI thread.
         */
        private final Audio273269 activity;
        private final AudioItem trackItem;

        TrackInfoRunnable(Audio273269 activity, AudioItem trackItem)
        {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public void update(Observable observable, Object data)
        {
            // For example, a null payload shows the playlist item's own title and description with
            // no status section.
            final AudioItem info = data instanceof AudioItem ? (AudioItem) data : trackItem;
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            if (activity.handler != null)
            {
                activity.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        activity.removeDialog(DIALOG_GET_TRACK_INFO);
                        activity.trackInfoTitle = info.title;
                        activity.trackInfoArtist = info.artist;
                        activity.trackInfoAlbum = info.album;
                        activity.trackInfoYear = info.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = info.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Shows the basic track info when the asset could not be opened
    static final class AddLocalFileTrackLaterIfValid implements Runnable
    {
        private final Audio273269 activity;
        private final AudioItem trackItem;

        AddLocalFileTrackLaterIfValid(Audio273269 activity, AudioItem trackItem)
        {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public final void run()
        {
            // Goes through showTrackInfo with the empty result, so the playlist item's title and
            // description still show and the progress dialog is closed.
            activity.showTrackInfo(trackItem, TrackResult.empty());
        }
    }

    /**
     * Closes the progress dialog and reports the no-track message in a long toast.
     */
    static final class NoTrackAvailableRunnable implements Runnable
    {
        private final Audio273269 activity;

        NoTrackAvailableRunnable(Audio273269 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
        }
    }
}
