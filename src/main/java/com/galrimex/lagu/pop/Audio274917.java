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
import android.graphics.Color;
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
 * Acts as the click listener for every control button, and as both the track click listener and
 * the context-menu builder that PlaylistAdapter calls back into; the adapter receives this
 * activity for all three roles in updateAdapter.
 */
public class Audio274917 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // CLASS FIELDS AND FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////
    private static final String FILENAME_PLAYLIST = "Audio274917_playlist.json";
    /**
     * Name of the cache data file, selected on the cache service as soon as it connects; the
     * playlist file name above travels with every load, expand and save intent sent to the
     * playlist manager.
     */
    private static final String FILENAME_CACHE = "Audio274917_cache.dat";

    private static boolean initialFlag = true;
    /**
     * Shared by all instances and consulted by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    ///////////////////////////////////////////////////////////////////////////
    // INSTANCE FIELDS AND FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////
    private AudioService audioService;
    /**
     * Registered in onStart only while null and set back to null in onStop, so a non-null value
     * means the receiver is currently registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view offset.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved across recreation; onPrepareDialog posts a
     * scrollTo with it so the dialog reopens where the user left it, and showTrackInfo resets it
     * to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog, filled by showTrackInfo and saved in the instance
     * bundle; a null or empty value hides that section of the dialog entirely.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the track-info menu entry before the progress
     * dialog appears, cleared when a result or failure arrives, and saved as a Parcelable so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml; a live stream whose URL equals it skips the status-page query
     * and shows its info at once.
     */
    volatile String lastBadHtml; // accessed in background thread

    /**
     * Whether the track arrays can be expanded through the playlist manager; decides if onCreate
     * loads through the manager, if onStop saves and if onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next adapter update or service connection plays the first track and clears the
     * flag; onCreate always starts it as false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, captured in onCreateOptionsMenu only when needRefreshAction holds; while
     * null, showRefreshItem can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; may be replaced by the service's own object when both hold the same
     * list, so current index and playback state match what is playing.
     */
    private Playlist playlist;

    /**
     * Non-null only while registered, the same rule as the other receiver fields.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCache cacheConnection;
    /**
     * Together with cacheBindRequested, tells onStop whether unbindService must be called for the
     * cache connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Started each time the cache service connects and cancelled in onStop; it reconciles cache
     * entries with the playlist off the UI thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * onStop sets this to null, so every user either looks the view up again or checks for null
     * first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is filled once in onCreate from AppNameResolver.getAppNameResId; it is
     * passed to AppNameResolver.getAppName when a share text falls back to the app name.
     */
    int countryCode = -1;

    /**
     * Request code and track index held across the permission dialog and the system write-settings
     * screen; -1 in either means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both start from the same fixed value until applyColors computes them; primary tints active
     * controls and texts, secondary tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last non-white toolbar swatch, used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * serviceBound follows the connection callbacks; serviceBindRequested is set as soon as
     * bindService is called, so a binding still in progress is neither requested twice nor left
     * bound after onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * All start true; each gates one context-menu entry or the share action, and the menu entries
     * are checked again when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 if the default display is unavailable.
     */
    private int lastRotation = -1;

    /**
     * Caches the service, refreshes the seek bar, restarts the paused blink and reconciles the
     * service's playlist with the activity's. It runs each time a binding made in onStart or
     * playTrackAt completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef. get() can return null once
            // the service is gone, so the calls below assume the service is still alive when the
            // connection arrives.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before any UI refresh, because updateSeekBar and isPlayingPlaylist read
            // audioService and would otherwise treat the player as absent.
            serviceBound = true;

            // Sets the seek bar range, position and button state from the now-known service.
            updateSeekBar();

            // A paused service means the time text should blink, so the blink stopped for other
            // states is started here.
            if ((playlist == null || isPlayingPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Compare service's playlist with saved playlist
            if (playlist != null && audioService != null) {
                // A service with no tracks simply receives the activity's list without starting
                // playback; a service holding a different list keeps it untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Copy this one to the service if service playlist is empty
                    audioService.setPlaylist(playlist);
                    // startIndex and autoplay are reset on every hand-over so the service does not
                    // begin playing on its own.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Seems to be same, so replace current playlist with service's
                    playlist = servicePlaylist;
                    // Adopting the service's object means later index and state changes made by
                    // the service show in the activity's rows without copying.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update adapter
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh waiting for the service is performed now that one exists, by playing
                // the first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(loadShuffleMode());
            // Indicators are drawn from the stored preferences, not from either playlist object.
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left in place here, so code that only checks it for null still sees
            // the old reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file and starts a CacheSyncTask once the cache service is bound; the task
     * reads audioCacheService, so it must be set before the task starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Must precede the sync task, which queries cache entries through this service.
            audioCacheService.selectFile(FILENAME_CACHE);
            // A new task on every connection; onStop cancels the previous one before unbinding.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio274917.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };
    /**
     * Null until the cache connection arrives; download and delete actions fall back to
     * startService intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each tick flips the current-time text between visible and invisible. It runs while the
     * player is paused, and every stop leaves the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    // Show
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // Hide
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, then re-posts itself after
     * 1000 ms only while the service is playing, so the loop ends on its own at pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when no position is available.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // postDelayed on the seek bar ties the loop to that view's handler.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles service broadcasts for state, position, now-playing text and errors. Every broadcast
     * is ignored unless the service is playing this activity's playlist, so a service busy with
     * another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action, so no action has any effect for a foreign playlist.
            if (isPlayingPlaylist()) {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: its title is shown, the pause button appears,
                        // and time and progress restart at 0:00 with the blink stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            // Shows the pause button right away, before playback actually begins.
                            updateControls(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        // updateSeekBar sets the new duration as the maximum and restarts the
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The play button returns and the time text starts blinking until another
                        // state arrives.
                        case Paused:
                            updateControls(false);

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            // After onStop the field is null, so the view is looked up again
                            // before it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updateControls(false);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // A title equal to the no_track placeholder is left in place; any
                                // real track title is cleared.
                                setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the highlight of the current
                    // track follows the service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service pushes explicit positions here in addition to the periodic
                    // updater.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track placeholder instead of an empty
                    // title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Blank the title while stopped
                        text = "";
                    }
                    setTrackTitleText(text);
                }
                else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    // Errors replace the track title; a broadcast without a message changes
                    // nothing.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered for the DOWNLOADED and ALREADY_IN_CACHE cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once the file is in the cache
            if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
                // The FROM_URI extra is matched against track URLs; a negative index means the
                // downloaded file belongs to no track of this playlist.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded playlist replaces the activity's
     * list and is handed to the service, a missing saved playlist triggers an expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If audio service is running and has a loaded saved playlist, update the player.
                boolean possiblyPlayingFromService = false;
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list; a service holding no list counts as possibly playing. It can
                // only become true when audioService is non-null.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    possiblyPlayingFromService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Stored modes win over whatever modes were saved in the playlist file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio274917_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The manager hands the result over through its static current-playlist
                    // holder, not through the broadcast intent.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Done before the adapter update so the service's current index, when kept, is
                    // already in the list the rows display.
                    syncServicePlaylist(playlist);
                    // The recycler is updated after (possibly) updating the service.
                    updateAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist just loaded.
                    savePlaylist();

                    // Here the service is given the list once more with its start index reset.
                    if (possiblyPlayingFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service playing this list starts the blink again after the list
                    // change.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so build one from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We've built a new playlist. Update the UI and state.
                // If audio service is running and has a loaded saved playlist, update the player.
                boolean possiblyPlayingFromService = false;
                // Same sequence as the load branch, except that nothing is saved here: the expand
                // request already asked the manager to save after expanding.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    possiblyPlayingFromService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio274917_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // The recycler is updated after (possibly) updating the service.
                    updateAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // possiblyPlayingFromService is only true when audioService was non-null.
                    if (possiblyPlayingFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the refresh progress that expandPlaylist started, whether or not a playlist
                // came back.
                hideRefreshItem();
            }
            else if ("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.ERROR".equals(action)) {
                // If expanding, hide the progress bar.
                String code = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, and ending the progress is all it does.
                if (code != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(code);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                Playlist.reset();
                // When the service still holds exactly the activity's current list, no index is
                // carried over and only the playback state is copied; when it holds an unrelated
                // list, the method returns without touching the service.
                if (!serviceCurrentPlaylist.isEqualTo(playlist)) {
                    if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if its item is the same
                    // track the service reports; otherwise the new list is searched for that item,
                    // first as an object and then by URL.
                    int index = serviceCurrentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceCurrentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1, fails this check, and leaves the new
                    // list's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows drawn from the new list show the service's paused or
                // playing track correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever a service and a list exist and the early return was not taken,
            // including when the service held no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The gate for all service-driven UI: true only when both sides exist and the service's list
     * is the same playlist as the activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and to save it afterwards. The answer arrives later as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and refresh progress is shown until then.
     */
    private void expandPlaylist() {
        // Create intent to get new playlist
        final Intent intent = new Intent("com.galrimex.lagu.pop.Audio274917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio274917_PlaylistManager.class);
        // The expander's result is placed in the manager's static holder before the service
        // starts, so the manager finds the owner, key and modes there.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio274917/playlist_755048_495624_274917";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The same key string is used when onCreate builds the playlist without the manager.
        Audio274917_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids are sent; the manager reads the arrays itself.
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274917_track_files);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274917_track_titles);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274917_track_descriptions);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274917_track_types);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // Because of this flag the PLAYLIST_EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, the progress request is deferred through
        // startProgressWhenReady.
        showRefreshItem();
    }

    /**
     * Asks the playlist manager to load the saved playlist file; it answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. Callers pass 86,400,000 ms, which is 24 hours, or 0 when track info
     * is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Load saved playlist, if any
        final Intent intent = new Intent("com.galrimex.lagu.pop.Audio274917.PlaylistManager.action.LOAD", null,
                this, Audio274917_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The age limit goes to the manager unchanged.
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, and afterwards
     * only swaps the playlist. It then scrolls to the saved row and performs a pending refresh
     * when that is allowed.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Created with the current playlist even if it is still null.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274917));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to last position
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Row saved by savePosition in this activity's own preferences; 0 when nothing was
                // saved.
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // Check for and perform pending refresh
            if (pendingRefresh && playlist != null && audioService != null) {
                // Whether the service's list is the same playlist as the activity's.
                boolean possiblyPlayingFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track is started only if the service is stopped, or paused on a
                // different list; a paused track of this list is left paused. Either way the
                // pending flag is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !possiblyPlayingFromService)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's preferences. onPause and the refresh action call it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example in an empty list, yields -1, which is stored as 0.
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // playerState and currentTrack are only written when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service, and installs the seek
     * listener. With no service or a foreign playlist the bar is simply disabled. Callers are the
     * service connection, state broadcasts, playlist loading, playTrackAt and onStart.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // There is a player, so update controls and enable seek bar.
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is reset; range, times and title are
                // left as they were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrackAt clears trackTitleView, so the first refresh after a new track
                    // pulls its title from the service; otherwise the title already shown stays.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position and is shown as 0:00; a duration of -1
                    // is handled the same way below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; a drag seeks the service only while it still plays
                        // this list, but the time text always follows the thumb.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause buttons match the service's actual playing state.
                updateControls(audioService.isPlaying());
            }
            else {
                // Without a matching service the bar stays visible but cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes the given row current and asks the service to play it, handing the whole list over
     * first. The service is started rather than only bound, and is bound here if no connection
     * exists yet; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set even when no service exists, so the row highlight moves anyway.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service always receives the activity's list before the play request, so the
            // index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play the track immediately
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
            // TRACK_INDEX names the row to start; startService delivers it even before any binding
            // completes.
            startService(intent);

            // Forces updateSeekBar to reload the title of the new track from the service.
            trackTitleView = null;

            // When not yet bound, the connection callback performs the seek-bar refresh once it
            // arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Saves through the playlist manager service; the list itself travels through the manager's
     * static holder, the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrimex.lagu.pop.Audio274917.PlaylistManager.action.SAVE", null,
                this, Audio274917_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // Must be set before startService so the manager finds this list when it handles the save.
        Audio274917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names used in toast messages.
     */
    private String typeName(int type) {
        String typeName = "";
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
                // Any other type is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Shows the pause button and hides play only when asked for the playing look and the service
     * is playing this list; any other case shows play. The buttons are looked up on demand.
     */
    private void updateControls(boolean playing) {
        // A playing service on a different list still gets the play button here.
        if (playing && isPlayingPlaylist()) {
            // Hide the play button and show the pause button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Show the play button and hide the pause button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Derives primary and secondary colors from the given color and the toolbar theme, then tints
     * the controls, title and times with primary and the two mode indicators with secondary.
     * onCreate passes white; onToolbarSwatchReady passes the font color.
     */
    private void applyColors(int color) {
        // Calculate a primary and secondary color to use that provide good contrast
        // against the theme's toolbar color (passed on to this method).
        if (color == Color.WHITE) {
            // White takes the primary color from the toolbar theme; when the theme attribute
            // resolves to 0, primary keeps its previous value.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            // Any non-white color is used directly.
            primaryColor = color;
        }
        // Secondary defaults to primary and only becomes the theme's inactive variant when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The inactive color is computed from the primary just chosen, so the two always
            // belong together.
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Set primary and secondary colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Views are looked up freshly; any that are missing from the layout are skipped.
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Indicators start with secondary; updateShuffleIndicator and updateRepeatIndicator
            // switch them to primary when their mode is active.
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the context menu for one row. The group id encodes the action and the item id carries
     * the row index; onContextItemSelected reads both back. An invalid index produces an empty
     * menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        // Nothing is added for an invalid index or a missing playlist.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Build the menu
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info needs an item, so it is offered only when one exists.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isPhoneIdle to hold.
            if (ringtoneMenuEnabled && isPhoneIdle()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries exist only for downloadable, non-live items; cancel additionally
            // needs a bound cache service.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null) {
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                contextMenu.add(15, index, 0, R.string.audio_context_menu_play_download);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
            // Pause and stop apply only to the row the service is currently playing from this
            // list.
            if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for any row once a service is bound.
            if (audioService != null) {
                contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Row taps play the tapped track immediately.
     */
    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
     * It then chooses how the playlist arrives: wait for a busy manager, ask the manager to load,
     * or build it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio274917_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout.
        final ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            controlsView.setInflatedId(-1);
            View view = controlsView.inflate();
            // The stub is hidden if inflation yields no view.
            if (view == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        // All control buttons route to onClick, which tells them apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Here, we set up the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The same layout manager is later used for scrolling and for savePosition.
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; a value other than -1 is kept.
        countryCode = countryCode == -1 ? AppNameResolver.getAppNameResId(this) : countryCode;
        boolean trackInfoPending;
        // Restores the track-info texts and the menu flags saved by onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a fetch was under way or the dialog was showing.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Reset on every creation, so no refresh survives recreation.
        pendingRefresh = false;

        // Has playlist manager saved or is expanding the playlist?
        if (Audio274917_PlaylistManager.isLoadingOrExpanding(this)) {
            // The Playlist Manager is working on this activity's playlist, so we just need to wait.
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here, since no saved copy
                // exists.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio274917_track_types, R.array.Audio274917_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only while expanding, not while loading.
            if (Audio274917_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        else {
            // Recomputed on every creation in this branch, overriding any restored value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio274917_track_types, R.array.Audio274917_track_files);

            if (playlistExpandable) {
                // The refresh action is only offered for an expandable playlist, whose load result
                // comes back by broadcast.
                needRefreshAction = true;

                // Load the playlist.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // This activity's playlist can't be expanded from files, so build it from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key string as in expandPlaylist, but here the expander reads the four
                // arrays itself and no service or broadcast is involved.
                expander.key = "Audio274917/playlist_755048_495624_274917";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio274917_track_files,
                        R.array.Audio274917_track_titles,
                        R.array.Audio274917_track_descriptions,
                        R.array.Audio274917_track_types);
                resourceExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter can be filled right away.
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Gives AdManager the layout reserved for content ads.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Give the display object an initial orientation value
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display can be null, in which case rotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Use toolbar color or anything that looks good
        applyColors(Color.WHITE);
    }

    /**
     * From API level 23 writing system settings needs a runtime check; earlier levels always
     * return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE; it gates the ringtone menu entry and ringtone setting.
     */
    private boolean isPhoneIdle() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service gives for that URL; the background sync task calls it too.
     */
    private boolean isCacheFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Shows a confirmation dialog whose OK and cancel buttons share one listener, which tells them
     * apart by the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Cancelling the dialog (back or outside touch) goes to the cancel listener rather than
        // the click listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ensures external storage write permission before setting a sound, then acts at once if it is
     * already granted. The request code and index are stored first, so onRequestPermissionsResult
     * knows which track and sound type to set when the answer arrives.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // If permission is missing, the rationale dialog is shown first when the system suggests
        // it; otherwise the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK requests the permission; any other button clears the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio274917.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative and default cases share this reset.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has been granted.
            switch (requestCode) {
                // Request codes map one-to-one to RingtoneManager types.
                case REQUEST_RINGTONE:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Done when acting immediately, since no callback will follow.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Completes a storage permission request by setting the pending track as the sound type
     * matching the request code. An empty result array means the request was cancelled, and
     * nothing is set then.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes go to the base class; the pending values are cleared in every case
        // afterwards.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the index stored by handleStoragePermission, since the callback carries
                    // none.
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Either we've handled the request or it was cancelled, in any case, we're done.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning from the write-settings screen continues the chain: if the app may now write
     * settings and a request is still pending, the storage permission step follows. For example,
     * ringtone on an API 23 device without that right runs dialog, settings screen, this method,
     * storage check, then setRingtoneOfType.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set for the chain to continue.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Permission has NOT been granted.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains why system settings access is needed and, on OK, opens the system screen for this
     * app; the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS. Pending values are
     * stored first and cleared on refusal or cancel.
     */
    private void handleWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission by opening the system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page of this app directly.
                            intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                            // The result code of that screen is not used; onActivityResult checks
                            // the setting again.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Validates storage, playlist and item, then asks SetRingtoneService to set the track as the
     * given sound type. Failures end in a toast; success is reported later through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        // Requires mounted external storage before anything else.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position is treated like a missing item.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot be set as sounds.
                    if (item.source.isLive()) {
                        Toast.makeText(Audio274917.this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type depends on isPhoneIdle; notification and alarm
                        // sounds skip this check.
                        Toast.makeText(Audio274917.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start service to download and set ringtone
                        Intent intent = new Intent(Audio274917.this, SetRingtoneService.class);
                        // The service receives the whole item, the playlist folder and the sound
                        // type.
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Audio274917.this.startService(intent);
                    }
                } else {
                    Toast.makeText(Audio274917.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio274917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches a chosen context-menu entry: the group id picks the action and the item id is the
     * row index set by onCreateTrackMenu. The result is true for handled groups and the base class
     * result otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean status = true;
        // The item id is the track index, not a resource id.
        int listIndex = menuItem.getItemId();
        // -1 means the entry did not come from a track menu, so the base class handles it.
        if (listIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // SET AS RINGTONE
                    if (ringtoneMenuEnabled) {
                        // With settings access the chain starts at the storage check; without it,
                        // the write-settings dialog comes first.
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_RINGTONE, listIndex);
                        } else {
                            handleWriteSettingsPermission(REQUEST_RINGTONE, listIndex);
                        }
                    }
                    break;
                case 2: // SET AS NOTIFICATION SOUND
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_NOTIFICATION_SOUND, listIndex);
                        } else {
                            handleWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, listIndex);
                        }
                    }
                    break;
                case 3: // SET AS ALARM SOUND
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_ALARM_SOUND, listIndex);
                        } else {
                            handleWriteSettingsPermission(REQUEST_ALARM_SOUND, listIndex);
                        }
                    }
                    break;
                case 4: // SHARE...
                    if (shareMenuEnabled) {
                        // The share intent is created only when an item is found; every failure
                        // ends in a toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                // Builds the share text from title, artist, album, year and, when
                                // allowed, the URL.
                                String description = describeTrack(item);
                                // describeTrack returns empty text when the item has neither a
                                // title nor a URL, so the app name is shared instead.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppNameResolver.getAppName(this, countryCode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(Audio274917.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio274917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads and then plays: a bound cache service is called directly with true
                // where plain download passes false, matching the AUTOPLAY extra of the intent
                // path. Once the file is in the cache, AudioCacheServiceReceiver plays the track.
                case 11: // DOWNLOAD, MOVING TO PLAY LATER
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Without a bound cache service the download request is started as an
                            // intent instead.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                // The application context is used for the intent, so the request
                                // is not tied to this activity.
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Plain download; nothing is played when it finishes.
                case 12: // DOWNLOAD
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel is only possible through a bound cache service.
                case 13: // CANCEL DOWNLOAD
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both play entries start the track through playTrackAt.
                case 14: // STREAM AND PLAY NOW
                    playTrackAt(listIndex);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Same action as group 14.
                case 15: // DOWNLOAD AND PLAY NOW
                    playTrackAt(listIndex);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current track of the list the service is
                // playing; any other row does nothing.
                case 16: // PAUSE
                    if (audioService != null && playlist != null) {
                        boolean possiblyPlayingFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                        // isCurrentIndex ties the action to the playing row, so pausing another
                        // row is ignored.
                        if (possiblyPlayingFromService && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // STOP
                    if (audioService != null && playlist != null) {
                        boolean possiblyPlayingFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (possiblyPlayingFromService && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds to the start: for the playing row the service seeks to 0 and the cached
                // progress is reset; for any other row only the cached progress is reset, and only
                // with a bound cache service.
                case 18: // STOP SAVING
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean possiblyPlayingFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                        // The playing row is always marked changed, even without a cache service.
                        if (possiblyPlayingFromService && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        }
                        else {
                            // Other rows need the cache service to reset their stored progress.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                                changed = true;
                            }
                        }
                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: // DELETE
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // actual lookup.
                case 6: // TRACK INFO
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Must be set before showDialog, because onPrepareDialog reads it to
                            // choose the task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Unknown groups fall through to the base class.
                default:
                    status = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            // Entries without a track index are left to the base class.
            status = super.onContextItemSelected(menuItem);
        }
        return status;
    }

    /**
     * Saves the list position on every pause, so it survives both leaving and recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the visible row and playback state for updateAdapter to scroll back.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration-change restart; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the four receivers, then refreshes the seek bar. Every
     * step here is undone in onStop, so the two must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound only when the audio service is neither bound nor being bound, so
        // the cache binding follows the same condition.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding with the START action and player type 0 creates the service if needed,
            // because of BIND_AUTO_CREATE.
            Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
            // The cache service is bound with a plain component intent.
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop guarantees after
        // every stop.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio274917.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Restores the seek bar state for a service that may already be bound.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels background work, unbinds both
     * services, unregisters all receivers and resets the blinking and cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save is not started on top
        // of it.
        if (playlistExpandable && !Audio274917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service is unbound, since the task calls into it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding that was only requested is undone too, so one that arrives later does not stay
        // registered.
        if (serviceBound || serviceBindRequested) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The time text is left visible, whatever the blink phase was.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The views are looked up again next time; onStart calls updateSeekBar, which does that
        // for the seek bar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * For an expandable playlist, refreshes ads and follows the manager's status: EXPANDED expands
     * again, SAVED reloads with the 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's stored status decides which request is repeated.
            PlaylistStatus status = Audio274917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Stops a running track-info task and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task finishing after destruction would otherwise try to show dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Cleared only here; onServiceDisconnected leaves the reference in place.
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the state that onCreate reads back under the same keys, including the pending
     * track-info item when present.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar when enabled, and keeps the
     * refresh item only when the playlist supports refreshing. A progress request made before the
     * menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is disabled the item is removed from the menu entirely.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here; it stays null when refresh is not offered.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Deferred progress from showRefreshItem is shown now that the item exists.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class variant takes the inflater and a flag in addition to the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean status = false;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId;
                // An unexpected repeat value checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // status is never set here, so the base class result decides.
        return status || super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions: sharing what is playing, refresh, stop, and the shuffle and repeat
     * submenus. Actions not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean status = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String description = "";
                // When the service has a track, the share text comes from the service; otherwise
                // it comes from the playlist's current item.
                if ((audioService != null) && audioService.hasTrack()) {
                    // From the service
                    String title = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder is not shared; an empty title
                    // leaves only the URL, if any.
                    if (title != null && (title.length() > 0) && (!getString(R.string.no_track).equals(title))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // Example: title Song and a URL shown for the item give the listening_to text
                    // for Song, a space, then the URL.
                    if (item != null && item.showsUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item.url;
                    }
                }
                else {
                    // An index of -1 means no current item, so nothing is taken from the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // From the playlist
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the app name is shared instead.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, countryCode));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                status = true;
                break;
            case R.id.refresh:
                // The list position is saved before the list is rebuilt, so the refreshed list
                // scrolls back there.
                savePosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                status = true;
                break;
            case R.id.goto_current_track:
                // Only shows a toast; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                status = true;
                break;
            // The shuffle entries leave status false, so the base class result is returned too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;
            default:
                break;
        }
        // Unhandled or unflagged items fall through to the base class.
        return status || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Title used for analytics is the activity's own title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio274917_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; without the item the
     * request is stored and onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and always drops any deferred progress request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The time view is looked up lazily, and the text is lost if the view is not in the layout.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text before touching the view, so the latest title survives a missing view and
     * recreation.
     */
    private void setTrackTitleText(String title) {
        // statusText is the value saved in onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Colors the controls bar with the toolbar swatch and recolors the controls from the font
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int tabSwatchRgb, int fontRgb) {
        // A white swatch leaves the bar background as it was; the font color is applied in every
        // case.
        if (tabSwatchRgb != Color.WHITE) {
            toolbarColor = tabSwatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(fontRgb);
    }

    /**
     * Builds the event name by lowercasing the type: Audio becomes audio_event.
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // Called when hardware BACK button is pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the two managed dialogs: the track-info view with OK, and an indeterminate progress
     * dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case AUDIO_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case AUDIO_GETTING_TRACK_INFO:
                // Indeterminate, since the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs cancels it, clears the pending item and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running track info task too.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed instance, so onCreateDialog runs
                            // again next time.
                            removeDialog(AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills and shows only the non-empty
     * sections; for the progress dialog it starts the fetch that matches the pending track.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == AUDIO_TRACK_INFO) {
            // Filled only while the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text become visible together or are all
                // hidden, depending on whether its text is non-empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after layout, when the scroll view knows its
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == AUDIO_GETTING_TRACK_INFO) {
            // The local copy keeps the item even if the field changes while tasks are being set
            // up.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried as HTML pages, and other tracks through asset or URL
                // metadata tasks.
                if (audioItem.source.isLive()) {
                    // A live stream is queried for its status page unless its URL is already known to fail.
                    if (isNewBadHtml(audioItem.url)) {
                        // Kept pending until the callback delivers a result.
                        pendingTrackInfoItem = audioItem;
                        // The callback object receives this activity and the item.
                        HtmlFetchTask.Callback callback = new Audio274917$16(this, audioItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.url});
                    }
                    else {
                        // Skip the server query and show the track info right away.
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    // Query info about the asset or URL of the track.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback callback = new Audio274917$17(this, audioItem);
                    // Asset tracks are opened from the app's assets under the playlist folder.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String audioUrl = audioItem.url;
                            // The folder comes from the playlist; without a playlist only the URL
                            // is used.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder music and URL a.mp3 give music/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            String path = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + audioUrl : audioUrl;
                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch below handles.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            // On failure the task and pending item are dropped and a runnable
                            // holding this activity and the item is posted to the UI thread.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio274917$18(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Any non-asset, non-live track is looked up by its URL.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else if (uiHandler != null) {
                // Without a pending item, a runnable holding only this activity is posted to the
                // UI thread.
                uiHandler.post(new Audio274917$19(this));
            }
        }
    }

    /**
     * True for any non-null URL except the one stored in lastBadHtml; a null URL always gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        // Not known to be an HTML page already
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds share text from title, then artist, album and year in parentheses, then the URL when
     * the item shows it. The result is wrapped in the listening_to string, or empty when nothing
     * was found.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // Without a title only the URL is used, and showsUrl is not consulted.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundYear = year != null && year.length() > 0;
                // Example: title T, artist A, year Y, no album give T (A, Y); title T with only
                // album B gives T (B); title alone gives T.
                if (foundArtist || foundAlbum || foundYear) {
                    description = title + " (";
                    if (foundArtist) {
                        description += artist;
                        if (foundAlbum) {
                            description += ", " + album;
                        }
                        if (foundYear) {
                            description += ", " + year;
                        }
                    }
                    else if (foundAlbum) {
                        description += album;
                        if (foundYear) {
                            description += ", " + year;
                        }
                    }
                    else if (foundYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                // The URL follows after a single space.
                if (item.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else {
                // A null or empty URL leaves the description empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // Callers test for an empty result and substitute the app name.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Turns a fetch result into the track-info texts and replaces the progress dialog with the
     * info dialog. It may be called off the UI thread, so all dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        // Cleared immediately, so the task and pending item are gone before the posted runnable
        // runs.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            // The dialog changes must run on the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_GETTING_TRACK_INFO);
                    // TrackResult.empty() is compared by identity, so only that shared empty
                    // instance counts as no result.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title from the stream is appended below the track title after two
                        // line separators.
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online state, current and unique
                        // listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                (trackResult.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                        getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year sections are always hidden by this path, since they
                    // are emptied here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist,
     * the service and SEQUENTIAL are consulted in that order only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // An unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // With preferences available this is never null, since the default name always parses.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF, with the same fallback
     * order as loadShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // An unknown stored name makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, redraws the indicator
     * and stores the mode. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which is what loadRepeatMode parses back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's and the service's playlists, redraws the indicator
     * and stores the mode. Switching back to SEQUENTIAL changes the mode fields only and does not
     * reorder either list here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The activity's list is reshuffled each time SHUFFLE is applied.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is read through the service and may be the same object as the
        // activity's list.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if it does not already hold the activity's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService;
                if (playlist != null) {
                    shuffleService = !servicePlaylist.hasSameOrder(playlist);
                }
                else {
                    shuffleService = true;
                }
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message in one reused toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text, then only its text changes.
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
     * Shuffle on keeps the current icon and tints it primary; every other mode resets the plain
     * shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes in this case.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF shows the plain icon in secondary, ONE_TRACK the
     * repeat-one icon in primary, ALL_TRACKS the plain icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only this mode uses the distinct repeat-one icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The last setColorFilter call decides the final tint, which is primary.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handles all control buttons by view id. Play, pause and stop go to the service as intents;
     * previous and next go to the service only when it plays this list and otherwise just move the
     * activity's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the activity's list to the service and starts it at the list's current
            // index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list or none, previous only moves the activity's
                // current index and redraws the rows; nothing is played.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The rows are redrawn so the new current row shows.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio274917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same rule as previous, advancing with the MANUAL reason.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio274917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                // time.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
     * Reconciles cache entries with the playlist in the background: clears saved flags whose files
     * are gone, starts queued downloads when auto-caching is on, and mirrors the player's state
     * onto the current track. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute by the cache connection; doInBackground reads the playlist and both
         * services through it.
         */
        Audio274917 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread and returns a Boolean telling onPostExecute whether any cache
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] paramArray) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null) {
                if (activity.audioCacheService != null) {
                    // Both settings are read once per run.
                    boolean keepSaved = CacheSettings.isCacheEnabled();
                    boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // Update the cache items of the playlist tracks: the playing track gets the
                        // player's state and the saved flags of the others are checked.
                        boolean fromCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // The service is asked for its current item only when it plays this playlist
                        AudioItem currentItem = fromCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        // Each iteration checks for cancellation, so onStop can end the loop
                        // between tracks.
                        int count = playlist.size();
                        for (int listIndex = 0; listIndex < count; ++listIndex) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                String key = item.url;
                                // Compared with the empty item when the service plays another
                                // list.
                                boolean sameTrack = item.isSameTrack(currentItem);
                                if (activity.audioCacheService.contains(key)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                    // A saved flag is cleared when caching is disabled or the
                                    // cached file is missing; for example, a deleted file with
                                    // caching on still clears it.
                                    if (cacheItem.saved) {
                                        boolean present;
                                        present = keepSaved && activity.isCacheFilePresent(key);

                                        // If the item is not on file, we remove the flag
                                        if (!present) {
                                            activity.audioCacheService.setSaved(key, false);
                                            changed = true;
                                        }
                                    }

                                    // Download queued items when auto-caching is on
                                    CacheItem.CacheState status = cacheItem.state;
                                    // Queued entries are downloaded only when auto-download is on
                                    // and the track is downloadable and not live.
                                    if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            activity.audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                    else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING entry is set back to STOPPED
                                        // unless it is the service's current track of this list.
                                        if (!fromCurrentPlaylist || !sameTrack) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // Mirror the player's state on the current track
                                if (fromCurrentPlaylist && sameTrack) {
                                    // A stopped service leaves the entry's status as it is.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Only the saved flags of the playlist's cache items are checked.
                        int count = playlist.size();
                        for (int listIndex = 0; listIndex < count; ++listIndex) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                String url = item.url;
                                if (activity.audioCacheService.contains(url)) {
                                    if (activity.audioCacheService.getItem(url).saved) {
                                        boolean present;
                                        present = keepSaved && activity.isCacheFilePresent(url);
                                        if (!present) {
                                            activity.audioCacheService.setSaved(url, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task is declared with raw types.
            return new Boolean(changed);
        }

        /**
         * Redraws the rows on the UI thread only when the run was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // The recycler may be gone after destruction, so it is checked for null.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 select the sound type in handleStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog; they share numbers with the request codes but live in a separate
     * namespace.
     */
    private static final int AUDIO_GETTING_TRACK_INFO = 3;
    private static final int AUDIO_TRACK_INFO = 2;
    /**
     * Preference file for the shuffle and repeat modes, separate from the activity preferences
     * that savePosition writes.
     */
    private static final String PREFERENCES_NAME = "com.galrimex.lagu.pop.AudioActivity";

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are currently ignored.
            if (!"com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Null means not registered; onStart creates and registers it, and onStop unregisters it and
     * clears it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
}
