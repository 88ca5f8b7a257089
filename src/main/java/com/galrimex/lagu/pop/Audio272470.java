/*
 * Drives an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar, and elapsed and total times. onStart
 * binds AudioService and AudioCacheService and registers four broadcast receivers, and onStop
 * undoes both, so between those calls UI updates arrive through the receivers. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio272470_PlaylistManager,
 * which reports back by broadcast and passes its result through a static current-playlist holder.
 * Shuffle and repeat modes persist in shared preferences, and a per-track context menu sets
 * sounds, shares, downloads and shows track info.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own listener for the control-bar buttons and, through PlaylistAdapter's two callback
 * interfaces, for row taps and row context menus; updateListAdapter passes the activity in three
 * times when it creates the adapter.
 */
public class Audio272470 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar swatch background, set only by onToolbarSwatchReady when it receives a color other
     * than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setStatusText; it is kept even when the title view is missing, survives
     * recreation through the saved bundle, and the Stopped and now-playing handlers compare it
     * against the no_track string.
     */
    private String statusText;
    /**
     * Set when the audio service connection comes up; onServiceDisconnected leaves it in place and
     * only onDestroy clears it, and most methods test this reference for null rather than
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is true only while connected; cacheBindRequested is set as soon as
     * bindService is called, so onStop unbinds even if the connection never arrived.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started on each cache-service connection and cancelled in onStop.
     */
    private Audio272470.CacheStateTask cacheStateTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts shown in the track info dialog. setShoutcastTrackInfo fills the
     * texts for live streams, and all of them are written to and read back from the saved-state
     * bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows; saved as a parcelable under
     * GettingTrackInfo, and onCreate treats a restored value as track info being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch currently running for the info dialog; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNotLastBadUrl: a live item whose url equals this value skips the HTML fetch
     * and gets an empty stream result instead. Being volatile, a write made on another thread is
     * visible here; it is persisted under LastBad7Html.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when the resource arrays need expanding through Audio272470_PlaylistManager; it chooses
     * between the manager path and the direct build in onCreate, and gates the playlist work in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or adapter update starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, known only after onCreateOptionsMenu; startProgressWhenReady remembers
     * a progress request made before the menu existed, and needRefreshAction decides whether the
     * menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cacheUpdateListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource, which the share fallback text uses.
     */
    int appNameResId = -1;
    /**
     * Ringtone flow carried across dialogs and permission callbacks: request 1, 2 or 3 (ringtone,
     * notification, alarm) and the track index; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which only swaps its text.
     */
    private Toast toast = null;
    /**
     * Control tint colors; applyControlColors replaces both, the secondary one being the inactive
     * variant used for the shuffle and repeat indicators when they are off.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBinding is set when bindService is
     * called. onStart binds only when both are false, playTrack sets serviceBinding before its own
     * bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches consulted when building and handling the track context menu, and
     * (shareMenuAllowed) when building the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareTrackAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Blink phase: the next tick shows the time when true and hides it when false.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity object is constructed, so runnables posted to it run on the main
     * thread; used for the track info dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService: on connect it reconciles this screen's playlist with the one the
     * service already holds, then refreshes the seek bar and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service object comes from its serviceRef.
            Audio272470.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio272470.this.serviceBound = true;
            Audio272470.this.setUpSeekBar();
            Audio272470.isDebugLogEnabled();
            // A paused service resumes the time blink here, either before any playlist exists or
            // when the service is playing this screen's playlist.
            if ((Audio272470.this.playlist == null || Audio272470.this.isPlaylistInService()) && Audio272470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio272470.this.startTimeBlink();
            }
            if (Audio272470.this.playlist != null && Audio272470.this.audioService != null) {
                Playlist servicePlaylist = Audio272470.this.audioService.getPlaylist();
                // Three cases: the service has the same playlist (adopt the service's object so
                // both share index and state), the service has none or an empty one (hand ours
                // over), or it holds a different non-empty playlist (leave it alone).
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio272470.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio272470.this.playlist = servicePlaylist;
                        // startIndex goes back to 0 every time a playlist is handed to or taken
                        // from the service, a pattern repeated throughout. isCacheEnabled returns
                        // false, so autoplay is switched off.
                        Audio272470.this.audioService.startIndex = 0;
                        Audio272470.this.audioService.setAutoPlay(Audio272470.isCacheEnabled());
                        Audio272470.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio272470.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio272470.this.audioService.setPlaylist(Audio272470.this.playlist);
                    Audio272470.this.audioService.startIndex = 0;
                    Audio272470.this.audioService.setAutoPlay(Audio272470.isCacheEnabled());
                }
                Audio272470.isCacheEnabled();
                // A pending autoplay starts track 0 once the service exists, then is cleared so a
                // later reconnection does not restart it.
                if (Audio272470.this.autoPlayPending) {
                    Audio272470.this.playTrack(0);
                    Audio272470.this.autoPlayPending = false;
                }
            }
            Audio272470.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            Audio272470.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: on connect it selects this screen's cache file and then
     * runs CacheStateTask to reconcile cached items with the player and the disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio272470.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio272470.this.cacheServiceBound = true;
            Audio272470.this.audioCacheService.selectFile("Audio272470_cache.dat");
            Audio272470.this.cacheStateTask = new CacheStateTask();
            // The task reads everything through its activity field, so the field is set before
            // execute.
            Audio272470.this.cacheStateTask.activity = Audio272470.this;
            Audio272470.this.cacheStateTask.execute();
            Audio272470.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio272470.this.cacheServiceBound = false;
            // Disconnect clears the bound flag and the listener; audioCacheService itself stays
            // assigned.
            Audio272470.this.cacheUpdateListener = null;
            Audio272470.isCacheEnabled();
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time and flips the phase; INVISIBLE (4) rather than
            // GONE keeps the view's space so the layout does not shift while it blinks.
            if (Audio272470.this.currentTimeView != null) {
                if (Audio272470.this.timeVisible) {
                    Audio272470.this.currentTimeView.setVisibility(0);
                } else {
                    Audio272470.this.currentTimeView.setVisibility(4);
                }
                Audio272470.this.timeVisible = !Audio272470.this.timeVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the seek bar and elapsed time from the service. A position of -1 means the
            // service has none, and the text then reads 0:00.
            if (Audio272470.this.audioService != null) {
                if (Audio272470.this.seekBar != null) {
                    int position = Audio272470.this.audioService.getPosition();
                    if (position != -1) {
                        Audio272470.this.seekBar.setProgress(position);
                        Audio272470.this.setCurrentTime(Audio272470.formatTime(position));
                    } else {
                        Audio272470.this.seekBar.setProgress(position);
                        Audio272470.this.setCurrentTime("0:00");
                    }
                    // The runnable reposts itself on the seek bar every 1000 ms only while
                    // playing; once playback stops the loop ends until setUpSeekBar starts it
                    // again.
                    if (Audio272470.this.audioService.isPlaying()) {
                        Audio272470.this.seekBar.postDelayed(Audio272470.this.progressUpdater, 1000L);
                    }
                } else {
                    Audio272470.isDebugLogEnabled();
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title it forms the title plus a parenthesised list of
     * whichever of artist, album and year are non-empty, then appends the url when showsUrl is
     * true. Without a title it falls back to the url alone. An empty result returns "" so callers
     * can substitute their own text; anything else is placed into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); title
                // Song with only album B gives Song (B); a title with no artist, album or year
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                // An item that shows its url gets a space and the url appended, e.g. Song (A)
                // followed by a space and the url.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty description yields "" instead of a bare listening_to sentence.
        return text.length() > 0 ? getString(com.galrimex.lagu.pop.R.string.listening_to, text) : "";
    }

    /**
     * Records the request and track first, because the rationale dialog and the system permission
     * callback both read them later. Without write-external-storage permission it shows a
     * rationale dialog when Android says one is due, or asks directly; with it, it sets the sound
     * at once. Request codes double as permission request codes.
     */
    private void checkStoragePermission(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.galrimex.lagu.pop.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // which is -2 for the negative button and -1 for the positive one; only
                        // the positive button goes on to the system request, using the request
                        // code stored above, and every other answer drops the pending request.
                        switch (which) {
                            case -2:
                                {
                                    Audio272470.this.pendingPermissionRequest = -1;
                                    Audio272470.this.pendingTrackIndex = -1;
                                    break;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Audio272470.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio272470.this.pendingPermissionRequest);
                                break;
                            default:
                                {
                                    Audio272470.this.pendingPermissionRequest = -1;
                                    Audio272470.this.pendingTrackIndex = -1;
                                    break;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling by back or an outside touch also clears the pending request,
                        // leaving nothing to resume.
                        Audio272470.this.pendingPermissionRequest = -1;
                        Audio272470.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            // Permission already held: request 3 maps to sound type 4 (alarm), while 1 and 2 map
            // to themselves, matching getSoundTypeName; the pending values are then cleared
            // because nothing remains to resume.
            switch (request) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio272470_PlaylistManager to load the saved JSON playlist, passing the caller's
     * maximum age; callers pass 86400000 ms (24 hours) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, the
     * latter leading to a full expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio272470.PlaylistManager.action.LOAD", null, this,
                Audio272470_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio272470_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Only a non-null result that is not the exact
     * TrackResult.empty() instance (compared by reference) counts as metadata.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackResult metadata) {
        if (metadata != null && metadata != TrackResult.empty()) {
            String property = System.getProperty("line.separator");
            // The song title goes below the station title after a blank line (title, separator,
            // separator, song); with no song title only the item title is used.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status line says online when streamStatus is non-zero, followed by current and
            // unique listeners, peak listeners, maximum listeners and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(com.galrimex.lagu.pop.R.string.metadata_status_online)
                    : getString(com.galrimex.lagu.pop.R.string.metadata_status_offline)).append(property)
                    .append(getString(com.galrimex.lagu.pop.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(com.galrimex.lagu.pop.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(com.galrimex.lagu.pop.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(com.galrimex.lagu.pop.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Live streams have no artist, album or year here, so those sections are emptied and
        // onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows stream info once metadata is ready or skipped. Clearing the task and pending item
     * first means onSaveInstanceState no longer records a fetch in progress. The dialog swap is
     * posted to the handler so it runs on the main thread: progress dialog 3 is removed, the
     * fields are filled, the scroll resets to the top and info dialog 2 is shown.
     */
    void showShoutcastTrackInfo(final AudioItem item, final TrackResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio272470.this.removeDialog(3);
                    Audio272470.this.setShoutcastTrackInfo(item, metadata);
                    Audio272470.this.trackInfoScrollY = 0;
                    Audio272470.this.showingTrackInfo = true;
                    Audio272470.this.showDialog(2);
                    Audio272470.this.isNotLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode uses the inactive tint; shuffle keeps the current icon and uses the active
     * tint. Nothing happens when the indicator is absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.galrimex.lagu.pop.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlsSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.galrimex.lagu.pop.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlsSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the indicator,
     * persists the choice and optionally toasts. The service copy is shuffled only when its order
     * differs from the local one, so when both hold the same order, such as when they are the same
     * object, the freshly shuffled order is not shuffled again.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored under PLAYLIST_MODE with commit, which writes synchronously;
        // getShuffleMode reads it back with valueOf.
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; button taps pass the toast text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the repeat icon in the inactive tint; one-track swaps to the repeat-one icon in
     * the active tint; all-tracks uses the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.galrimex.lagu.pop.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlsSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.galrimex.lagu.pop.R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.galrimex.lagu.pop.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.galrimex.lagu.pop.R.attr.colorPrimary));
                    view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.galrimex.lagu.pop.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlsSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setPlaylistMode, for repeat: service first, then the local playlist, the
     * indicator, REPEAT_MODE in preferences and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling goes
     * to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service is playing this screen's playlist;
     * otherwise play is shown. Buttons are looked up lazily and hidden with GONE (8).
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistInService();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    private static boolean isSeekBarEnabled() {
        return true;
    }

    /**
     * False when the cache service is not bound or the uri is empty; otherwise checks whether the
     * service's file path for the uri exists on disk. CacheStateTask calls it from its background
     * thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri or one equal to lastBad7HtmlUrl; a null lastBad7HtmlUrl matches no uri.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && !uri.equals(lastBad7HtmlUrl);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Needed before setting sounds when canWriteSettings is false. The positive button opens the
     * system write-settings screen for this package with request code 50; onActivityResult then
     * resumes with checkStoragePermission if the pending values are still set.
     */
    private void requestWriteSettings(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.galrimex.lagu.pop.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case -2:
                        {
                            Audio272470.this.pendingPermissionRequest = -1;
                            Audio272470.this.pendingTrackIndex = -1;
                            break;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                            Audio272470.this.startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        {
                            Audio272470.this.pendingPermissionRequest = -1;
                            Audio272470.this.pendingTrackIndex = -1;
                            break;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Audio272470.this.pendingPermissionRequest = -1;
                Audio272470.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                // When the service's playlist equals this screen's current one, index matching is
                // skipped; otherwise the new playlist must be the same playlist as the service's,
                // or the handover is abandoned.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefer the service's own index when its item is the track playing; otherwise
                    // look the playing item up in the new playlist, first as an item and then by
                    // url. Example: index 4 whose item matches keeps 4; a mismatch with the item
                    // found by url at 7 uses 7; not found leaves -1 and no index is set.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows reflect it. With
                // no playlist in the service, the new one is handed over directly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isDebugLogEnabled() {
        return false;
    }

    /**
     * -1 means no explicit color: take the active tint from the toolbar theme, keeping the
     * previous value if the theme attribute is missing. The inactive tint is derived from that
     * theme when present, else equals the active tint. Called with -1 from onCreate and with the
     * swatch's foreground color later.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, com.galrimex.lagu.pop.R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlsColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.controlsColor = color;
        }
        controlsSecondaryColor = this.controlsColor;
        int themeId = ThemeUtils.getAttrResourceId(this, com.galrimex.lagu.pop.R.attr.toolbar_theme);
        if (themeId != 0) {
            controlsSecondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.controlsColor);
        }
        // Buttons, title and times take the active tint; shuffle and repeat start in the inactive
        // one until their indicator methods recolor them.
        ImageView playView = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.galrimex.lagu.pop.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsColor);
        }
        TextView currentView = (TextView) findViewById(com.galrimex.lagu.pop.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlsColor);
        }
        ImageView prevView = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(controlsSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.galrimex.lagu.pop.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(controlsSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(com.galrimex.lagu.pop.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlsColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones (type 1) a telephony-capable device; each failure shows a long toast. On
     * success SetRingtoneService does the work, given the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(com.galrimex.lagu.pop.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                1).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, com.galrimex.lagu.pop.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.galrimex.lagu.pop.R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, com.galrimex.lagu.pop.R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(com.galrimex.lagu.pop.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1)
                    .show();
        }
    }

    /**
     * Lazily finds and caches the total-time view; a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.galrimex.lagu.pop.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Marks the track current locally, then starts it through the service. The adapter must have
     * an item at the index and the service must be connected, otherwise only the local index
     * changes. Autoplay is turned off and the index travels as TRACK_INDEX. recyclerView must
     * already exist, so this cannot run before onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setUpSeekBar fill the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // serviceBinding stops onStart from binding a second time while this bind is
                // pending.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: refresh the seek bar now instead of waiting for a connection
                // callback.
                setUpSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.galrimex.lagu.pop.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns a fixed false, so every autoplay flag set from it is off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound types setAsRingtone uses, 1, 2 and 4, to their display names; any other value
     * throws.
     */
    private String getSoundTypeName(int soundType) {
        String string;
        switch (soundType) {
            case 1:
                string = getString(com.galrimex.lagu.pop.R.string.ringtone);
                break;
            case 2:
                string = getString(com.galrimex.lagu.pop.R.string.notification_sound);
                break;
            case 4:
                string = getString(com.galrimex.lagu.pop.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return string;
    }

    /**
     * The text is stored before the view lookup so it is kept for the saved-state bundle even
     * without a view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.galrimex.lagu.pop.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full expansion. It publishes an empty descriptor carrying the key, expand mode,
     * stored shuffle and repeat modes and owner class through the manager's static holder, then
     * sends the resource array ids and file name and asks for a save afterwards. The refresh
     * action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio272470.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272470_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272470/playlist_755048_495624_272470";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio272470_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
                com.galrimex.lagu.pop.R.array.Audio272470_track_files);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
                com.galrimex.lagu.pop.R.array.Audio272470_track_titles);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.galrimex.lagu.pop.R.array.Audio272470_track_descriptions);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.galrimex.lagu.pop.R.array.Audio272470_track_types);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio272470_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * swap in the current playlist. Both restore the scroll position saveListState stored under
     * listIndex.
     */
    private void updateListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.galrimex.lagu.pop.R.layout.audio_list_row_audio272470));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autoplay starts track 0 if the service is stopped, or paused on another
            // playlist; in every case the flag is cleared once checked.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when nothing is stored; valueOf throws if the
     * stored name is not a RepeatMode. The playlist, then the service, then OFF are used only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the playback
     * state name and current index when a playlist exists. Called from onPause and before a manual
     * refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when the service is connected and its playlist is the same playlist as this
     * screen's; most service commands and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the app can always write system settings; from 23 on the user must grant it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ends the blink with the time visible so it is not left hidden mid-cycle.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * A device counts as a phone unless the telephony manager reports type 0 (no phone); a missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The refresh item's expanded action view shows the progress; before the menu exists the
     * request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and the elapsed time, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.galrimex.lagu.pop.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebinds the seek bar to the service, always looking the view up again because onStop drops
     * it. The bar is enabled only when the service is playing this playlist; then max is the
     * duration, progress and times come from the service (-1 becomes 0 and 0:00), and the
     * one-second updater starts if playing.
     */
    private void setUpSeekBar() {
        seekBar = (SeekBar) findViewById(com.galrimex.lagu.pop.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener acts only on user drags: it seeks when the service holds this
                // playlist and updates the elapsed text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio272470.this.audioService != null) {
                            if (Audio272470.this.isPlaylistInService()) {
                                Audio272470.this.audioService.seekTo(progress);
                            }
                            Audio272470.this.setCurrentTime(Audio272470.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder and asks it to write
     * Audio272470_playlist.json; the resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio272470.PlaylistManager.action.SAVE", null, this,
                Audio272470_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio272470_playlist.json");
        Audio272470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Both indicators follow the stored modes rather than the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. Each item's id is the track index and its group id the action: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download,
     * 13 cancel download, 14 play, 15 play download, 16 pause, 17 stop, 18 restart, 19 delete
     * download. onContextItemSelected switches on the group and reads the index back from the id.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.galrimex.lagu.pop.R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as the feature switch, matching the check in
            // setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackAllowed) {
                menu.add(4, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_share);
            }
            // Download actions appear only for downloadable, non-live items; cancel also needs the
            // cache service bound, because it is only sent through that service.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                menu.add(11, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_download);
                if (audioCacheService != null) {
                    menu.add(13, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_cancel_download);
                }
                menu.add(15, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_play_download);
                menu.add(19, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_delete_download);
            }
            menu.add(14, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_play);
            // Pause and stop are offered only for the track the service is playing from this
            // playlist; restart needs just a service.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                menu.add(16, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_pause);
                menu.add(17, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(18, index, 0, com.galrimex.lagu.pop.R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.galrimex.lagu.pop.R.string.Audio272470_activity_title);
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
        return getResources().getStringArray(com.galrimex.lagu.pop.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checked through the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the write-settings screen
        if (requestCode == 50) {
            // Back from the write-settings screen: if access was granted and a request is still
            // pending, continue to the storage permission step; otherwise drop the request.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps by view id. Play hands this playlist to the service and starts at
     * the playlist's current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.galrimex.lagu.pop.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.galrimex.lagu.pop.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.galrimex.lagu.pop.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.galrimex.lagu.pop.R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // only the local selection moves and the rows redraw, and without a playlist a
                // toast says so.
                if (isPlaylistInService()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.galrimex.lagu.pop.R.string.error_no_playlist, 1).show();
                }
            } else if (id == com.galrimex.lagu.pop.R.id.next) {
                if (isPlaylistInService()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.galrimex.lagu.pop.R.string.error_no_playlist, 1).show();
                }
            } else if (id == com.galrimex.lagu.pop.R.id.indicator_shuffle) {
                // Shuffle toggles against the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.galrimex.lagu.pop.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.galrimex.lagu.pop.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.galrimex.lagu.pop.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.galrimex.lagu.pop.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.galrimex.lagu.pop.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.galrimex.lagu.pop.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles per-track actions. The item id is the track index, so -1 goes to the base class, as
     * do unknown groups; every known group reports handled even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound actions need write-settings access first (requestWriteSettings, resumed in
                // onActivityResult) and then storage permission; codes 1, 2 and 3 follow the
                // selection through both steps.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (shareTrackAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                // Uses describeTrack, falling back to listening_to with the app
                                // name when the track yields no text.
                                String text = describeTrack(trackItem);
                                String shareText = text.length() == 0
                                        ? getString(com.galrimex.lagu.pop.R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameResId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, com.galrimex.lagu.pop.R.string.error_could_not_get_selected_item,
                                        1).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, com.galrimex.lagu.pop.R.string.error_no_playlist, 1).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            // The item is stashed before showDialog(3); onPrepareDialog for that
                            // dialog reads it and starts the matching fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            // Goes through the bound cache service when available; otherwise the
                            // request is sent by intent with AUTOPLAY true, and
                            // AudioCacheServiceReceiver plays the track when a broadcast carrying
                            // that flag arrives.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Plain download: the same two paths as group 11, with AUTOPLAY false on the
                // intent path.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent path for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                // Play and play-download both call playTrack with the selected index.
                case 14:
                    {
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 15:
                    {
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                // Pause and stop repeat the menu-building guard so the command reaches only the
                // track the service is playing from this playlist.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart rewinds the playing track to 0 and resets its stored cache progress;
                    // any other track only has its cache progress reset, which needs the cache
                    // service. Rows redraw only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting a cached copy goes through the bound service, or by DELETE intent
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", trackItem.url);
                            startService(intent);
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

    /**
     * Sets up the controls and list, restores saved dialog state, and decides where the playlist
     * comes from.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(com.galrimex.lagu.pop.R.string.Audio272470_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.galrimex.lagu.pop.R.id.music_controls);
        if (stub != null) {
            // Inflates the control bar into the stub; an inflated id of -1 leaves the inflated
            // layout's own id in place. Listeners are then attached to whichever control buttons
            // the layout provides.
            stub.setLayoutResource(com.galrimex.lagu.pop.R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.galrimex.lagu.pop.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.galrimex.lagu.pop.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // A restored bundle brings back the track info dialog state, status text and refresh
        // flags. A pending fetch or an open dialog counts as track info being restored.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // With the manager idle, expandable playlists are loaded from the saved file, accepting a
        // copy up to 24 hours old (86400000 ms) unless track info is shown or being restored, when
        // 0 is passed; other playlists are built directly from the four resource arrays and shown
        // at once.
        if (!Audio272470_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.galrimex.lagu.pop.R.array.Audio272470_track_types,
                    com.galrimex.lagu.pop.R.array.Audio272470_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio272470/playlist_755048_495624_272470";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, com.galrimex.lagu.pop.R.array.Audio272470_track_files,
                        com.galrimex.lagu.pop.R.array.Audio272470_track_titles,
                        com.galrimex.lagu.pop.R.array.Audio272470_track_descriptions,
                        com.galrimex.lagu.pop.R.array.Audio272470_track_types);
                tracksBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updateListAdapter();
            }
        } else {
            // With the manager busy, its result broadcast arrives after onStart registers the
            // receiver; a fresh start only needs the expandable flags, and an ongoing expansion
            // shows refresh progress.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.galrimex.lagu.pop.R.array.Audio272470_track_types,
                        com.galrimex.lagu.pop.R.array.Audio272470_track_files);
            }
            if (Audio272470_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is the music stream, so the hardware volume keys adjust playback volume here.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(com.galrimex.lagu.pop.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.galrimex.lagu.pop.R.layout.audio_track_info, null);
                // The dialog view is inflated once here and filled on every show in
                // onPrepareDialog. Both OK and cancel clear showingTrackInfo so the dialog is not
                // restored after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio272470.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio272470.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(com.galrimex.lagu.pop.R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress stops the fetch, forgets the item and removes the
                    // dialog so the next request builds a new one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio272470.this.trackInfoTask != null) {
                                Audio272470.this.trackInfoTask.cancel(true);
                                Audio272470.this.trackInfoTask = null;
                                Audio272470.this.pendingTrackInfoItem = null;
                                Audio272470.this.removeDialog(3);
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
     * Share is shown as an action (2) with its icon when allowed, otherwise removed. The refresh
     * item stays only when needRefreshAction is set, and a progress request made earlier starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.galrimex.lagu.pop.R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(com.galrimex.lagu.pop.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.galrimex.lagu.pop.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.galrimex.lagu.pop.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.galrimex.lagu.pop.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.galrimex.lagu.pop.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any info fetch and drops the service reference; unbinding is done in onStop.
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
     * goto_current_track only toasts no_current_track. Refresh saves the list position first so
     * the rebuilt list reopens at the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.galrimex.lagu.pop.R.id.goto_current_track:
                Toast.makeText(this, com.galrimex.lagu.pop.R.string.no_current_track, 1).show();
                handled = true;
                break;
            case com.galrimex.lagu.pop.R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case com.galrimex.lagu.pop.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.galrimex.lagu.pop.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.galrimex.lagu.pop.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing title, unless it equals no_track, plus the
            // current item's url when it shows urls; without a loaded track it describes the local
            // current item; with no text at all it shares listening_to with the app name.
            case com.galrimex.lagu.pop.R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getTrackTitle();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(com.galrimex.lagu.pop.R.string.no_track))) {
                            text = getString(com.galrimex.lagu.pop.R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.showsUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(com.galrimex.lagu.pop.R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // Menu shuffle choices apply without a toast.
            case com.galrimex.lagu.pop.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.galrimex.lagu.pop.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.galrimex.lagu.pop.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Refreshes dialog content on every show. Dialog 2 fills the title and each optional section;
     * a section with no text has its heading, line and text hidden with GONE (8).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(com.galrimex.lagu.pop.R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // Scroll restoration runs only when a description is shown, and is posted
                        // so it applies after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio272470.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the stashed item. Live streams get an HTML metadata
            // fetch unless the url equals lastBad7HtmlUrl, in which case empty stream info is
            // shown straight away.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNotLastBadUrl(item.url)) {
                        this.pendingTrackInfoItem = item;
                        HtmlFetchTask.Callback listener = new HtmlFetchCallback(this, item);
                        HtmlFetchTask metadataTask = new HtmlFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showShoutcastTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                    // Assets are opened under the playlist folder, e.g. folder music and url a.mp3
                    // give music/a.mp3, while an empty or missing folder uses the url alone; other
                    // items are fetched by url. A failed asset open clears the fetch state and
                    // posts ShowTrackInfoRunnable for the item.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask remoteTask = new UrlInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // No stashed item: post the error runnable instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; an unlisted repeat
     * mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.galrimex.lagu.pop.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.galrimex.lagu.pop.R.id.shuffle_mode_off : com.galrimex.lagu.pop.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.galrimex.lagu.pop.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = com.galrimex.lagu.pop.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = com.galrimex.lagu.pop.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.galrimex.lagu.pop.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.galrimex.lagu.pop.R.id.repeat_mode_off;
                        break;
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
     * Resumes the ringtone flow once storage permission is granted (result 0): codes 1, 2 and 3
     * set sound types 1, 2 and 4 for the stored track. Other codes go to the base class, and the
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from being stopped: for expandable playlists, refresh ads, then redo an expansion if
     * the manager last expanded, or reload the saved file with a 24-hour maximum age if it last
     * saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272470_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state and flags that onCreate restores. The dialog's scroll offset is
     * read from the live view and saved only while the dialog shows; otherwise none is saved and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7HtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.galrimex.lagu.pop.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services once per start, registers each of
     * the four receivers only if not yet registered, and refreshes the seek bar from any service
     * state that already exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // each service on bind if needed.
            Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        setUpSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache pass, stops blinking, unbinds both services even mid-bind and
     * unregisters every receiver. The cached title view and seek bar are dropped so the next start
     * looks them up again, and refresh progress stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio272470_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        stopTimeBlink();
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A -1 background means no swatch color; the foreground color always reaches
     * applyControlColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.galrimex.lagu.pop.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the base class with the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(com.galrimex.lagu.pop.R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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
     * Applies the playlist manager's results: loaded or expanded playlists replace the local one,
     * a failed load triggers an expand, and expansion errors stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when connected and either without a playlist or on
                // the same playlist as the local one before the swap; this also keeps the later
                // setPlaylist call away from a null service.
                if (Audio272470.this.audioService == null
                        || Audio272470.this.audioService.getPlaylist() != null && !Audio272470.this.audioService.getPlaylist().isSamePlaylist(Audio272470.this.playlist)) {
                    updateService = false;
                }
                // Stored modes are read first and written onto the loaded playlist, overriding any
                // modes it carried.
                Playlist.RepeatMode repeatMode = Audio272470.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio272470.this.getShuffleMode();
                // The manager hands the playlist over through its static holder, not through the
                // intent.
                Playlist loadedPlaylist = Audio272470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio272470.this.playlist = loadedPlaylist;
                    Audio272470.this.playlist.repeatMode = repeatMode;
                    Audio272470.this.playlist.shuffleMode = mode;
                    Audio272470.this.syncServicePlaylist(Audio272470.this.playlist);
                    Audio272470.this.updateListAdapter();
                    Audio272470.this.updateModeIndicators();
                    // After a load the playlist is saved back to the JSON file.
                    Audio272470.this.savePlaylist();
                    if (updateService) {
                        Audio272470.this.audioService.setPlaylist(Audio272470.this.playlist);
                        Audio272470.this.audioService.startIndex = 0;
                    }
                    Audio272470.isSeekBarEnabled();
                    Audio272470.this.setUpSeekBar();
                    Audio272470.isDebugLogEnabled();
                    // Resume the blink if the service sits paused on this playlist.
                    if (Audio272470.this.audioService != null && Audio272470.this.isPlaylistInService()
                            && Audio272470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio272470.this.startTimeBlink();
                    }
                    Audio272470.isCacheEnabled();
                }
            } else if ("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: expand from resources instead.
                Audio272470.this.expandPlaylist();
            } else if ("com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, except nothing is saved here, since the EXPAND
                // request itself asked for saving; refresh progress stops whether or not a
                // playlist came back.
                if (Audio272470.this.audioService == null
                        || Audio272470.this.audioService.getPlaylist() != null && !Audio272470.this.audioService.getPlaylist().isSamePlaylist(Audio272470.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio272470.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio272470.this.getShuffleMode();
                Playlist expandedPlaylist = Audio272470_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio272470.this.playlist = expandedPlaylist;
                    Audio272470.this.playlist.repeatMode = repeatMode;
                    Audio272470.this.playlist.shuffleMode = mode;
                    Audio272470.this.syncServicePlaylist(Audio272470.this.playlist);
                    Audio272470.this.updateListAdapter();
                    Audio272470.this.updateModeIndicators();
                    if (updateService) {
                        Audio272470.this.audioService.setPlaylist(Audio272470.this.playlist);
                        Audio272470.this.audioService.startIndex = 0;
                    }
                    Audio272470.isCacheEnabled();
                }
                Audio272470.this.stopRefreshProgress();
            } else if (!"com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.lagu.pop.Audio272470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING needs the refresh
                // progress stopped, and PLAYLIST_SAVED needs nothing.
                String statusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio272470.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio272470.isCacheEnabled();
            // A download asked for with autoplay plays its track once the file is in the cache.
            if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
                // The url is matched against this playlist; no match (-1) ignores the broadcast.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the control bar, but only while the service is playing this
     * screen's playlist; every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio272470.this.isPlaylistInService()) {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: show the new title, show pause, stop blinking and zero the
                        // progress.
                        case Preparing:
                            if (Audio272470.this.audioService != null) {
                                Audio272470.this.setStatusText(Audio272470.this.audioService.getTrackTitle());
                            }
                            Audio272470.this.updatePlayPauseButtons(true);
                            Audio272470.this.stopTimeBlink();
                            if (Audio272470.this.seekBar != null) {
                                Audio272470.this.seekBar.setProgress(0);
                            }
                            Audio272470.this.setCurrentTime("0:00");
                            break;
                        // Stopped: reset progress, show play, stop blinking and clear the status
                        // unless it already reads no_track.
                        case Stopped:
                            Audio272470.this.resetProgress();
                            Audio272470.this.updatePlayPauseButtons(false);
                            Audio272470.this.stopTimeBlink();
                            if (Audio272470.this.statusText != null
                                    && !Audio272470.this.statusText.equals(Audio272470.this.getString(com.galrimex.lagu.pop.R.string.no_track))) {
                                Audio272470.this.setStatusText("");
                            }
                            break;
                        // Playing: setUpSeekBar picks up the new duration and starts the
                        // one-second updater.
                        case Playing:
                            {
                                Audio272470.isSeekBarEnabled();
                                Audio272470.this.setUpSeekBar();
                                Audio272470.this.updatePlayPauseButtons(true);
                                Audio272470.this.stopTimeBlink();
                                break;
                            }
                        // Paused: show play and blink the elapsed time.
                        case Paused:
                            Audio272470.this.updatePlayPauseButtons(false);
                            Audio272470.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the list reflects the current track's
                    // state.
                    RecyclerView.Adapter adapter = Audio272470.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio272470.this.seekBar != null) {
                        int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        Audio272470.this.seekBar.setProgress(position);
                        Audio272470.this.setCurrentTime(Audio272470.formatTime(position));
                    } else {
                        Audio272470.isDebugLogEnabled();
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio272470.isNowPlayingTextEnabled();
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped, unless the status already reads no_track, so a stopped player does
                    // not show leftover now-playing text.
                    String nowPlayingText = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio272470.this.audioService != null && Audio272470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio272470.this.statusText != null
                                && !Audio272470.this.statusText.equals(Audio272470.this.getString(com.galrimex.lagu.pop.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio272470.this.getString(com.galrimex.lagu.pop.R.string.no_track);
                    }
                    Audio272470.this.setStatusText(nowPlayingText);
                } else if (!"com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
                    // Errors show their message in the title area; TRACK_CHANGED needs no
                    // handling.
                    String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio272470.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player and the files on disk
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist, both
         * services and isCachedFilePresent through it.
         */
        Audio272470 activity;

        /**
         * Runs off the main thread. With the audio service connected, for each item in the cache
         * it clears saved when caching is off or the file is gone, starts downloads queued while
         * auto-download is on, and marks PLAYING or STREAMING items STOPPED unless current; then
         * it marks the current track STREAMING, PLAYING or PAUSED from the service. Without the
         * audio service only saved flags are checked. Cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean inService = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service playlist, items are compared against AudioItem.empty(),
                    // and the inService check keeps them from being marked current.
                    AudioItem currentItem = inService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an item saved earlier whose file was deleted has saved
                                // cleared and sets changed, so the rows redraw afterwards.
                                if (cacheItem.saved && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!inService || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark is rewritten on every pass, so changed is
                            // true whenever the current track of the service playlist is playing
                            // or paused.
                            if (inService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).saved
                                    && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The Boolean result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Back on the main thread, rows redraw only when something changed and the pass was not
         * cancelled.
         */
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
}
