/*
 * Shows a list of audio tracks and a control bar (play and pause, previous and next, seek bar,
 * times, shuffle and repeat) and keeps both in step with AudioService for playback and
 * AudioCacheService for downloads. The playlist is built straight from resource arrays, or, when
 * it is expandable, loaded, expanded and saved through Audio275582_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver handles. onStart binds both services and registers four
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters. Once bound, the
 * playback connection matches the local playlist with the service's, and the cache connection
 * starts a CacheSyncTask. Shuffle and repeat modes live in the shared preferences file
 * "com.galrimex.lagu.pop.AudioActivity" and are read back whenever indicators or menus refresh.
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
import android.os.Parcelable;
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
 * Serves as its own track-click, context-menu and button-click listener: setupPlaylistView passes
 * this instance to PlaylistAdapter three times, and onCreate registers it on every control button
 * it finds.
 */
public class Audio275582 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * One static checker shared by every instance; isParentReachable asks it with the "material"
     * tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275582_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from the string array resource activity_000_classes, not from
     * code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean initialized = true;

    /**
     * The local playlist. It stays null until onCreate builds it or a PlaylistManager broadcast
     * delivers one, and it can be swapped for the service's own instance in onServiceConnected so
     * later identity checks line up.
     */
    private Playlist playlist;

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called; onStop looks only at bindRequested to decide whether to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * onCreate clears this. onServiceConnected and setupPlaylistView start track 0 when it is set
     * and then clear it, so it fires at most once per set.
     */
    private boolean startPlaybackOnLoad;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart registers only null ones and onStop
     * nulls them after unregistering, so one start never registers a receiver twice.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects, so no request outlives the connection it was
     * meant for.
     */
    private AudioCache pendingCacheRequest;
    /**
     * The sync task running against the current cache connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver, and the share paths pass
     * it back to AppNameResolver to get the app name for the fallback "listening to" text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * ARGB colour ints used for the control tints; applyThemeColors replaces them from the theme
     * or the toolbar swatch, and secondaryColor marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Set when the framework asks for the non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Records that the refresh progress should show once the options menu exists;
     * showProgressAction sets it when refreshMenuItem is still null and onCreateOptionsMenu acts
     * on it. It survives recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * The refresh item from the options menu, or null before the menu is created or when
     * needRefreshAction is false; showProgressAction and hideProgressAction expand or collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide when the title should be blanked on stop.
     */
    private String statusText;

    /**
     * Both hold -1 when no request is pending. pendingRequestCode holds the context menu group
     * (ringtone, notification or alarm), and pendingRingtoneType holds the track position, across
     * the permission dialogs and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * These flags gate both which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu instead of
     * showing it as an action.
     */
    private boolean showShareAction = true;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The next visibility the blink runnable will apply to the current time label.
     */
    private boolean blinkOn = false;

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label: with blinkOn false the first tick hides it and sets
            // blinkOn true, and the next tick shows it again. Every stop of the timer in this
            // class also sets the label visible, so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; track info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast reused by showToast, so quick mode changes replace the visible text instead of
     * queueing toasts.
     */
    private Toast toast = null;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once the playback bind completes. The UI is refreshed before the
        // playlists are reconciled, and the shuffle and repeat indicators are redrawn from saved
        // preferences at the end.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read from the binder's serviceRef; the cast assumes
            // AudioService returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist, or on one not loaded yet, starts the blink timer once
            // the binding is made. Otherwise the time label would stay steady until the next state
            // broadcast arrives.
            if ((playlist == null || isPlayingThisPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciling needs both a local playlist and the service; when the playlist is still
            // being loaded, PlaylistManagerReceiver does this later through
            // syncWithServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes the local playlist without
                // autoplay, so a later play action has tracks to use.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Replacing the local playlist with the service instance is needed so that
                    // later isSamePlaylist and isEqualTo checks compare the same object.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's instance too, so the rows are
                        // drawn from the same object the service works on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending start request plays the first track now that the service exists, then
                // is cleared so reconnects do not restart playback.
                if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            // The indicators come from saved preferences rather than from the service, so the
            // choice the user made last is shown.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference, so the null checks on
        // audioService elsewhere still pass after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects this activity's cache file, "Audio275582_cache.dat", before the sync task
        // starts, so the task's queries run after that selection.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("Audio275582_cache.dat");
            // A new task is made for each connection, and activity is set before execute because
            // doInBackground reads every field through that reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275582.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the control bar, wires the buttons, sets up the list, restores saved dialog and
     * status state, and then either asks the playlist manager to load or builds the playlist at
     * once. Binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275582_activity_title);

        // The music_controls stub is swapped for the music_controls layout; with the inflated id
        // set to NO_ID the inflated root keeps whatever id its layout gives it, and the stub is
        // hidden if inflation gives back null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them later; the other buttons are only wired here. Every button sends its clicks to
        // onClick.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so it can skip a relayout on data changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as not yet looked up.
        if (themeIndex == -1) {
            themeIndex = AppNameResolver.getAppNameResId(this);
        }

        // True when the activity is recreated with a track info lookup still pending or the info
        // dialog open; the load below then accepts a saved playlist of any age, so the dialog is
        // not disturbed by a fresh expansion.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, or the restored
            // values come back null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, before the service is
            // bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        startPlaybackOnLoad = false;

        // While the manager is already loading or expanding, a new load or build is skipped and
        // its broadcast is waited for instead.
        if (!Audio275582_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275582_track_types,
                    R.array.Audio275582_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no dialog to restore, force is true and the max age is 60 × 1000 ×
                // 1440 = 86,400,000 ms, that is 24 hours; with a dialog being restored the age
                // passed is 0.
                boolean force = !showingTrackInfo && !restoringTrackInfo;

                loadPlaylist(force ? 60 * 1000 * 1440 : 0);  // max age of 1440 minutes, or any age
            } else {
                // A non-expandable playlist is built at once from the four resource arrays under a
                // fixed key, with saved shuffle and repeat modes and this class as owner, and is
                // shown straight away without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio275582/playlist_755048_495624_275582";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio275582_track_files,
                        R.array.Audio275582_track_titles,
                        R.array.Audio275582_track_descriptions,
                        R.array.Audio275582_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }

        } else {
            // A fresh start still works out expandability so the refresh item appears; on
            // recreation the restored flags are kept. The progress action is requested here if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275582_track_types,
                        R.array.Audio275582_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275582_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        // set the volume controls to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are attached to the contentAdLayout container, which may be null if the layout lacks
        // it.
        AdManager.attach(this, contentAdLayout);

        // The display rotation is recorded at creation; rotation stays -1 if no default display is
        // available.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColors to take the colours from the toolbar theme until a
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * The list position is written while the layout manager still reflects what was on screen, and
     * the configuration-change flag is reset for the next cycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Only an expandable playlist is refreshed on return: the ad is refreshed, and the manager's
     * saved status chooses between a full expansion and a load of the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Statuses other than EXPANDED and SAVED leave the playlist untouched here.
            PlaylistStatus playlistStatus = Audio275582_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 1000 * 1440);  // load only if older than 1440 minutes
            }
        }
    }

    /**
     * Binds the services and registers receivers for the visible lifetime; onStop undoes each
     * step. The final updatePlaybackUi runs before the bind completes, so the seek bar stays
     * disabled until onServiceConnected refreshes it.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending. onStop clears it
        // when it unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent carries PLAYER_TYPE 0; BIND_AUTO_CREATE creates AudioService if it
            // is not already running. The cache service is bound under the same guard, so both
            // bind together and onStop unbinds both.
            Intent startIntent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // DOWNLOADED and ALREADY_IN_CACHE share one receiver, which starts playback for requests
        // that asked for autoplay.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from AudioService all
            // go to AudioServiceReceiver, which ignores them unless this playlist is the one
            // playing.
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

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this activity's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist, stops background work, unbinds, unregisters, and resets the
     * views the receivers touched. Saving is skipped while the manager reports saving or
     * expanding.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio275582_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled with interruption allowed; its loops check isCancelled
        // each step and onPostExecute skips the redraw once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens whenever a bind was requested, even if the connection has not
        // reported in yet or was reported lost, so onStart binds again on the next start.
        if (bindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each unregister matches a register in onStart; nulling the field lets the next onStart
        // register a fresh receiver.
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

        // Dropping the cached title view and seek bar forces fresh lookups on the next start; with
        // seekBar null, progressRunnable stops rescheduling itself on its next tick.
        trackTitleView = null;
        seekBar = null;
        // The blink timer is stopped and the label forced visible, so the next start does not show
        // a half-blinked hidden time.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses any refresh progress so it is not left spinning while the activity is stopped.
        hideProgressAction();
    }

    /**
     * Cancels any running track info lookup and drops the pending item and the service reference,
     * so late callbacks find nothing to update.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Writes the track info and status state that onCreate reads back. The scroll offset is read
     * from the open dialog only while it is showing; otherwise the last stored scrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                scrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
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

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The display rotation captured in onCreate, or -1 when no display was found.
     */
    private int rotation = -1;

    /**
     * A swatch colour of -1 means none was found: the control bar background keeps its layout
     * colour and only the tints are refreshed, falling back to the theme when lightVibrantColor is
     * also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatchColor, int lightVibrantColor) {
        if (lightVibrantSwatchColor != -1) {
            this.toolbarColor = lightVibrantSwatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(lightVibrantColor);
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which hands the local
     * playlist to the service.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Routes control-bar clicks. Play, pause and stop go to the service as action intents through
     * startService. Previous and next go to the service when it is playing this playlist and
     * otherwise only move the local selection. Shuffle and repeat cycle through the saved modes.
     */
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service first, then sends the
                    // playlist's current index, or 0 with no playlist, as the track to start.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio275582.this, audioService.getClass());
                    intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio275582.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275582.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on another playlist or missing, previous moves only the local
                // selection and redraws the rows; without a playlist a toast reports it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio275582.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio275582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio275582.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio275582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other saved mode switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a matching
                // toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The row position is stored as each entry's item id
     * and the action as its group id, and onContextItemSelected reads both back. Invalid positions
     * or a missing playlist give an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; notification and alarm entries depend only on
            // their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Download entries appear only for downloadable items whose source is not live.
                // The cancel entry also needs a bound cache service, because cancelling goes
                // through it directly.
                boolean download = item.isDownloadable() && !item.source.isLive();
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                if (download) {
                    menu.add(MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_CACHE_ONLY, position, 0, R.string.audio_context_menu_download);
                }
                if (download && audioCacheService != null) {
                    menu.add(MENU_GROUP_DOWNLOAD_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                if (download) {
                    menu.add(MENU_GROUP_PLAY_ONCE, position, 0, R.string.audio_context_menu_play_download);
                }
                // Pause and stop are offered only for the row that is current in the playlist the
                // service is playing.
                if (current) {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Start over is offered for the current row, or for any row once both services are
                // bound, since it can reset the cached progress.
                if (current || (audioService != null && audioCacheService != null)) {
                    menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_restart);
                }
                if (download) {
                    menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice using the group id as the action and the item id as the row
     * position. An item id of -1 and unknown groups go to the superclass; every known group counts
     * as handled even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound type first needs the write-settings permission: with it,
                // setAudioAsSound carries on to the storage permission; without it,
                // requestWriteSettings remembers the request and opens the system settings screen.
                case MENU_GROUP_SET_AS_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsSound(MENU_GROUP_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_AS_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsSound(MENU_GROUP_SET_AS_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_AS_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_AS_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsSound(MENU_GROUP_SET_AS_ALARM, position);
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_AS_ALARM, position);
                        }
                    }
                    break;
                }
                // Track info only stores the item and shows the wait dialog; the lookup itself
                // starts in onPrepareDialog for that dialog.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.source.isLive();
                            pendingTrackItem = item1;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;
                }
                // Download and play. Through a bound cache service the third argument is true,
                // matching the AUTOPLAY extra that the fallback intent sends to start the service
                // when it is not bound.
                case MENU_GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Download only: same paths as above, but autoplay is false so
                // AudioCacheServiceReceiver does not start playback when the file arrives.
                case MENU_GROUP_CACHE_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_CANCEL: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PLAY_ONCE: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this same playlist and the row is
                // its current track; other rows are ignored.
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Start over seeks the current track to 0 and resets its cached progress. Another
                // row only has its cached progress reset, which needs the cache service, and the
                // rows are redrawn when anything changed.
                case MENU_GROUP_START_OVER: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // that starts the cache service when it is not bound.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Shares the row's formatted now-playing text, or the app-name text when
                // formatting gives an empty string. The send intent is started only when an item
                // was found; otherwise a toast explains why.
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareContent = formatNowPlaying(audioItem);
                                if (shareContent.length() == 0) {
                                    shareContent = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            } else {
                                Toast.makeText(Audio275582.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio275582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the two managed track info dialogs. The info view is inflated once here and kept in
     * trackInfoView for onPrepareDialog to fill; dismissing it with OK or cancelling it clears
     * showingTrackInfo so a recreation does not reopen it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_FRESH: {
                LayoutInflater inflater = LayoutInflater.from(Audio275582.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio275582.this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // The wait dialog spins indefinitely; cancelling it aborts the running lookup through
            // cancelGetTrackInfo.
            case DIALOG_TRACK_INFO_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(Audio275582.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelGetTrackInfo();
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Ids for showDialog and removeDialog; FRESH shows the filled info and WAIT shows progress
     * while it is fetched.
     */
    static final int DIALOG_TRACK_INFO_FRESH = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Track info state filled by fillTrackInfo and carried across recreation by
     * onSaveInstanceState. An empty or null field hides its section in the dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * The item whose info is being fetched, and the task fetching it; both are cleared when the
     * result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Scroll offset of the info dialog, saved on rotation and reapplied after the description is
     * laid out; showTrackInfo resets it to 0 for new results.
     */
    int scrollY;

    /**
     * Managed dialogs pass through here each time they are shown. For FRESH it refills every
     * section from the stored fields. For WAIT it starts the lookup, so each showing of the wait
     * dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_FRESH: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        // An empty or null title shows the track_has_no_title string rather than a
                        // blank heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title_text.setText(trackInfoTitle);
                        } else {
                            title_text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, shoutcast, description) has a
                    // heading, a divider line and a text; all three are shown when the text is
                    // non-empty and set to GONE otherwise, so no empty headings remain.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }
                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }
                        if (year_text != null) {
                            year_text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling at once could apply scrollY to the old content
                            // height.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_TRACK_INFO_WAIT: {
                // Live sources fetch HTML metadata unless their URL matches lastBadHtml, in which
                // case the dialog opens at once with the empty result. Other sources read tags
                // from an asset or a URL through the same callback.
                final AudioItem getting = pendingTrackItem;
                if (getting != null) {
                    boolean isStream = getting.source.isLive();
                    if (isStream) {
                        boolean changed = isHtmlChanged(getting.url);
                        if (changed) {
                            pendingTrackItem = getting;
                            // The callback object is built with this activity and the item, and
                            // the task is kept in trackInfoTask so cancelGetTrackInfo and
                            // onDestroy can cancel it.
                            HtmlFetchTask metadataTask = new HtmlFetchTask(new Audio275582$16(this, getting));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{getting.url});
                        } else {
                            showTrackInfo(getting, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = getting;

                        // One callback serves both the asset task and the URL task below.
                        TrackInfoCallback consumer = new Audio275582$17(this, getting);

                        boolean isAsset = getting.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(consumer);
                            trackInfoTask = assetTask;
                            try {
                                String url = getting.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3" unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable built with this activity and the item is posted to
                                // the handler.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio275582$18(this, getting));
                                }
                            }
                        } else {
                            UrlInfoTask remoteTask = new UrlInfoTask(consumer);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{getting.url});
                        }
                    }
                } else {
                    // With no item to look up, a runnable built with this activity is posted to
                    // the handler.
                    if (handler != null) {
                        handler.post(new Audio275582$19(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * volatile makes a write from one thread visible to reads on others. isHtmlChanged compares
     * URLs against it, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Reports true only for a non-null URL that differs from lastBadHtml. Example: with
     * lastBadHtml "x", url "x" gives false and the dialog shows an empty result without fetching;
     * a null url also gives false.
     */
    private boolean isHtmlChanged(String url) {
        boolean changed = false;
        boolean validUrl = url != null;
        if (validUrl) {
            boolean pendingOnly = url.equals(lastBadHtml);
            changed = !pendingOnly;
        }
        return changed;
    }

    /**
     * Does nothing when no task is running. removeDialog throws the wait dialog away, so the next
     * showDialog builds it anew and onPrepareDialog starts a fresh lookup.
     */
    private void cancelGetTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_TRACK_INFO_WAIT);
        }
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the handler. showingTrackInfo is
     * set before showDialog because onPrepareDialog fills the FRESH dialog only while that flag is
     * true.
     */
    void showTrackInfo(final AudioItem item, final TrackResult stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(item, stats);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_FRESH);
                    isHtmlChanged(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackResult stats) {
        // The identity comparison with TrackResult.empty() is how the "no metadata" result passed
        // by the callers is recognised. Stats with data build a title and a multi-line status
        // block. Stats without data leave the status block empty.
        if (stats != null && stats != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" with song title "Song" becomes "Radio", two line
            // separators, then "Song"; an empty song title leaves just "Radio".
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline from a non-zero streamStatus, current and
            // unique listeners, peak listeners, maximum listeners, then bitrate, each through its
            // formatted string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(stats.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those
        // sections; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // hands the given playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. With no service playlist the new one is handed
        // over as is; otherwise it is handed over only if it matches the service's playlist in
        // isEqualTo or isSamePlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // playlist already refers to the new playlist when PlaylistManagerReceiver calls
                // this, so isEqualTo asks whether the service already holds an equal playlist; if
                // so, the index search is skipped.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing some other playlist is left alone: the early return skips
                    // setPlaylist, so background playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it points at the item the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first as an item and then by URL, and -1 results when nothing matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves the new playlist's selection; with -1 it keeps
                    // whatever index it had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows can show the state of the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Second step of setting a sound: checks storage write permission, asking for it with or
     * without an explanation dialog, and with it granted starts SetRingtoneService for the mapped
     * type. The pending fields carry the request through the permission result.
     */
    private void setAudioAsSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean requestRequired = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (requestRequired) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog reads pendingRequestCode rather than requestCode, so
                                // the request code that reaches onRequestPermissionsResult is the
                                // menu group kept at click time.
                                ActivityCompat.requestPermissions(Audio275582.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);

                                break;

                            default:
                                // Any other button, which includes the negative one since
                                // showPermissionDialog gives both the same listener, drops the
                                // pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(message, confirmListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Menu groups 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
            // alarm; the pending fields are cleared once the service is started.
            switch (requestCode) {
                case MENU_GROUP_SET_AS_RINGTONE: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_SET_AS_NOTIFICATION: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_SET_AS_ALARM: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The request codes are the menu group ids passed to requestPermissions, so each case starts
     * the service for the remembered position once the first permission is granted. A denial does
     * nothing, and the pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_AS_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_AS_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: mounted
     * external storage, a playlist, a valid position, a non-live source, and telephony when a
     * ringtone is wanted. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", (Parcelable) audioItem);
                        setRingtoneIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Back from the system write-settings screen. With the permission granted and both pending
     * fields set, setAudioAsSound runs again and moves on to the storage check; otherwise the
     * pending request is dropped. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAudioAsSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Looks up the seek bar again and enables it only while the service plays this playlist; it
     * then sets max, position and time texts from the service, starts the one-second progress
     * ticks when playing, and attaches a fresh drag listener. In every other case the bar is just
     * disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is pulled from the service only when the title view has not been
                    // looked up yet; playTrack nulls trackTitleView so that a newly started track
                    // refreshes it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the bar resets to 0 and the
                    // label reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int realDuration = audioService.getDuration();
                    if (realDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(realDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this activity's playlist, so
     * broadcasts for another playlist leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isService = isPlayingThisPlaylist();
            if (isService) {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Stopped resets the bar and time, shows play and stops the blink. The
                        // title is blanked unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track title and the pause button, and resets
                        // progress to 0 before the first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing runs a full refresh, which also restarts the progress ticks;
                        // Paused only swaps the buttons and starts the blink.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the rows are redrawn so the current row can show the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only when the seek bar is cached; after onStop nulls
                    // it they are dropped until updatePlaybackUi finds it again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. Non-empty text that arrives while the
                    // service is stopped is blanked unless the title already reads no_track.
                    // Example: stopped with title "Song A" and new text "Song B" sets "", not
                    // "Song B".
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once the file is in the cache.
            if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
                // A URL missing from the playlist gives a negative index and nothing plays;
                // ALREADY_IN_CACHE goes through the same check as DOWNLOADED.
                int position = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Receives both SetRingtoneService results; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. Loaded and expanded playlists replace the local
     * one, get the saved modes and are synced with the service; a playlist that could not be
     * loaded triggers an expansion; an expanding error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out before the playlist is replaced. It is false when there
                // is no service or the service holds a different non-null playlist, and true when
                // the service has no playlist or the same one. Example: a bound service with a
                // null playlist gives true, so the new playlist is handed to it.
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio275582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is saved again straight away; the expanded branch below
                    // skips this because the expand request already asked the manager to save
                    // after expanding.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The UI is refreshed after the swap, and a paused service on this playlist
                    // restarts the blink, which a new playlist would otherwise leave steady.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so a full expansion from the resource arrays is
                // requested.
                expandPlaylist();
            } else if ("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio275582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden whether or not a playlist came back, so a failed
                // expansion does not leave the refresh spinning.
                hideProgressAction();
            } else if ("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrimex.lagu.pop.Audio275582.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING acts, by hiding the progress.
                String statusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles the cache service's per-track records with the
     * playlist and the player. Everything is read through activity, which must be set before
     * execute. doInBackground returns whether any record changed, and onPostExecute redraws the
     * rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275582 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once before the loop, so a change during the sync takes
                // effect on the next run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesService = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The track that counts as now playing comes from the service only when it
                    // plays this same playlist; otherwise it is compared against
                    // AudioItem.empty().
                    AudioItem nowPlaying = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked saved is unmarked when caching is off or its
                                // file no longer exists. Example: with caching disabled every
                                // saved record is unmarked and changed becomes true.
                                if (cacheItem.saved) {
                                    boolean needsSave = keepCached
                                            && activity.audioCacheService != null
                                            && url != null && url.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (!needsSave) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are started when auto-download is on and the item
                                // can be downloaded from a non-live source. Records left as
                                // playing or streaming for a track that is not now playing are set
                                // to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean needsCache = item.isDownloadable() && !item.source.isLive();
                                    if (needsCache) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!matchesService || !isNowPlaying) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The now-playing track's record follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change in any
                            // other state.
                            if (matchesService && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved-flag check runs, because there is
                    // no now-playing track to compare.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean needsSave = keepCached
                                            && activity.audioCacheService != null
                                            && url != null && url.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (!needsSave) {
                                        activity.audioCacheService.setSaved(url, false);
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

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
     * devices without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; cancelling with
     * back or an outside touch goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener success, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, success).setNegativeButton(android.R.string.cancel, success).setOnCancelListener(cancel).create().show();
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the text for sharing a track, wrapped in the listening_to string, or returns an empty
     * string when there is nothing to say. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; with no title only the URL is used.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean appendedMetadata;
                boolean appendedArtist;
                boolean appendedAlbum;
                appendedArtist = artist != null && artist.length() > 0;
                appendedAlbum = album != null && album.length() > 0;
                boolean appendedYear = year != null && year.length() > 0;
                sb.append(title);
                appendedMetadata = appendedArtist || appendedAlbum || appendedYear;
                if (appendedMetadata) {
                    sb.append(" (");
                    if (appendedArtist) {
                        sb.append(artist);
                        if (appendedAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (appendedYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (appendedAlbum) {
                        sb.append(album);
                        if (appendedYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (appendedYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                // Items that show their URL get it appended after a space.
                if (audioItem.showsUrl()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(audioItem.url);
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    sb.append(audioItem.url);
                }
            }
        }
        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. The list is then
     * scrolled to the position saved by saveListPosition, with 0 when none was saved.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275582);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }


            // A pending start plays track 0 only when the service is stopped, or paused on another
            // playlist, so playback of this playlist is not restarted.
            if (startPlaybackOnLoad && playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                startPlaybackOnLoad = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, so when the preferences are available valueOf gets a value;
     * a stored name that is not a RepeatMode constant makes it throw IllegalArgumentException. The
     * fallback chain of local playlist, service, then OFF runs only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Same lookup as the repeat mode, under the key PLAYLIST_MODE with SEQUENTIAL as the default
     * and fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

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
     * Stores the first fully visible row, with -1 (NO_POSITION) turned into 0, plus the playlist's
     * playback state and current index, in the activity's private preferences. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built under the same key and modes but without the
     * resource arrays, and passes the array ids, the JSON file name and save-after-expanding as
     * extras; PLAYLIST_EXPANDED later delivers the result. The progress action shows meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrimex.lagu.pop.Audio275582.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275582_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio275582/playlist_755048_495624_275582";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio275582_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275582_track_files);
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275582_track_titles);
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275582_track_descriptions);
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275582_track_types);
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275582_playlist.json");
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showProgressAction();
    }

    /**
     * Before Android M write-settings access is granted with the app, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Remembers the request, then explains it and opens the system write-settings screen for this
     * package; onActivityResult picks the request up again under code 50. A negative answer or a
     * cancel drops it.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        showPermissionDialog(message, confirmListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Before the options menu exists the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a hide before the menu exists
     * cancels a show requested earlier.
     */
    private void hideProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False with no service or no local playlist; otherwise the result of isSamePlaylist against
     * the service's playlist, which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            boolean hasPlaylist = playlist != null;
            if (hasPlaylist) {
                Playlist service = audioService.getPlaylist();
                result = playlist.isSamePlaylist(service);
            }
        }
        return result;
    }

    /**
     * The playlist goes to the manager through its static setter before the service starts,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent expandIntent = new Intent("com.galrimex.lagu.pop.Audio275582.PlaylistManager.action.SAVE", null, this, Audio275582_PlaylistManager.class);
        expandIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275582_playlist.json");
        Audio275582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * freshness is a maximum age in milliseconds for the saved file; onCreate passes 86,400,000
     * (24 hours) or 0, and onRestart passes 86,400,000.
     */
    private void loadPlaylist(long freshness) {
        Intent loadIntent = new Intent("com.galrimex.lagu.pop.Audio275582.PlaylistManager.action.LOAD", null, this, Audio275582_PlaylistManager.class);
        loadIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275582_playlist.json");
        loadIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(loadIntent);
    }

    /**
     * Selects the row locally, then needs both an adapter item at that position and a service. The
     * service gets this playlist and a play intent with the index; the title view is dropped so
     * the next refresh reads the new title. An unbound service is bound with the same intent, and
     * bindRequested makes onStop unbind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", position);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Pause shows only while playing this playlist; in every other case play shows. Exactly one of
     * the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, since the control bar comes from the stub
     * inflated in onCreate.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the seek bar and time once, then reschedules itself one second later only while the
     * service is playing. It stops when playback stops or when onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The primary colour comes from the toolbar theme when given -1, or from the swatch otherwise.
     * The secondary colour is the theme's inactive form of it, or the primary itself when the
     * theme attribute is missing. Play, pause, previous, next and the time and title texts use
     * primary; the shuffle and repeat indicators use secondary until their update methods recolour
     * them.
     */
    private void applyThemeColors(int lightVibrantColor) {
        if (lightVibrantColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            primaryColor = lightVibrantColor;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentView = (TextView) findViewById(R.id.track_title);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the shared checker whether a parent screen can be reached, using the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Inflates the options menu. The share item is shown as an always-visible action when enabled
     * and removed otherwise; refresh is kept only for expandable playlists. A progress request
     * made before the menu existed is applied here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items. handled stays false for shuffle choices and unknown ids, so they
     * also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String content = "";
                // With a current track in the service, share text uses its now-playing title,
                // skipping the no_track placeholder, plus its URL when the item shows one.
                // Otherwise the local current item is formatted, and the app-name text is used
                // when everything comes out empty.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = formatNowPlaying(playlist.getCurrentItem());
                }
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Refresh saves the list position first so the rebuilt list can scroll back, then
            // starts a full expansion.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275582.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio275582.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle;
                if (item.getItemId() == R.id.shuffle_mode_off) {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeat = null;
                if (item.getItemId() == R.id.repeat_mode_off) {
                    repeat = Playlist.RepeatMode.OFF;
                } else if (item.getItemId() == R.id.repeat_mode_single) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                } else if (item.getItemId() == R.id.repeat_mode_all) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                }
                // Repeat choices count as handled only with a local playlist; without one the mode
                // is not changed and the item goes to the superclass.
                if (repeat != null && playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each only
     * when SHUFFLE is chosen. The service copy is not reshuffled when it already has the local
     * order, for example when both are the same object. The mode is then stored and an optional
     * toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean matchesPlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!matchesPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences shuffleSettings = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (shuffleSettings != null) {
            SharedPreferences.Editor editor = shuffleSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses the single toast so repeated calls replace its text; empty or null messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Sets the mode on the service, then on the local playlist, redraws the indicator and commits
     * it under REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences repeatSettings = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (repeatSettings != null) {
            SharedPreferences.Editor editor = repeatSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
     * restores the shuffle icon with the inactive secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * primary tint; OFF and any other value use the plain icon with the secondary tint.
     * setColorFilter replaces the previous filter, so the last call in each case decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView imageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (repeat) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Context menu group ids. Groups 1 to 3 also serve as permission request codes, so they must
     * stay distinct from each other and from the write-settings request code 50.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_CACHE_ONLY = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ONCE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_START_OVER = 18;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS = 50;
}
