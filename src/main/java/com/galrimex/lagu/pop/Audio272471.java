/*
 * Shows one audio playlist in a RecyclerView, plays it through a bound AudioService and keeps
 * per-track download and play records in a bound AudioCacheService. The playlist is built from
 * string-array resources or, when those make it expandable, loaded, expanded and saved by
 * Audio272471_PlaylistManager, which returns it by broadcast plus its static current-playlist
 * accessors. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters. Context-menu entries carry the action as group id and the track index as item
 * id. Shuffle and repeat modes persist in shared preferences.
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
 * The three listener interfaces make this activity the click target for its own player buttons and
 * for the row-click and context-menu callbacks; refreshTrackList passes this activity into the
 * PlaylistAdapter constructor for them.
 */
public class Audio272471 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed-dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Storage-permission request codes. Their values 1 to 3 equal the MENU_SET_* group ids and the
     * literal codes onContextItemSelected passes to requestSoundPermission, whose switch and
     * onRequestPermissionsResult both map them to ringtone, notification and alarm in that order.
     */
    private static final int REQ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQ_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Group ids that onCreateTrackMenu assigns and onContextItemSelected switches on; the track
     * index travels separately as the item id, so the group alone selects the action.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_WITH_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_SELECT_CACHE = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_STREAM_ONLY = 15;
    private static final int MENU_PAUSE_PLAYBACK = 16;
    private static final int MENU_STOP_PLAYBACK = 17;
    private static final int MENU_RESET_PLAYBACK = 18;
    private static final int MENU_DELETE = 19;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to its check method.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Last dominant toolbar swatch colour other than -1 from onToolbarSwatchReady, used as the
     * background of the player controls.
     */
    private int swatchColor;
    /**
     * Text last given to setTrackTitleText. It is saved and restored with the instance state and
     * compared against the no_track string to decide whether a stop or a new now-playing text
     * should blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and nulled in onDestroy; binding completes asynchronously after
     * onStart, so callers test it for null before use.
     */
    private AudioService audioService;
    private Audio272471.AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested turns true as soon as bindService is called and cacheServiceBound only
     * once the connection arrives; onStop unbinds when either is set, so a bind that has not
     * connected yet is released as well.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private Audio272471.SetRingtoneReceiver ringtoneReceiver;
    private Audio272471.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Audio272471.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started each time the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private Audio272471.CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched for its
     * section views in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is read from the live dialog in
     * onSaveInstanceState, restored in onCreate and re-applied after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts written by fillTrackInfo and carried through the saved instance state;
     * onPrepareDialog hides the heading, rule and text of each section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the wait dialog is shown, saved as a
     * Parcelable so a recreated activity can resume the fetch, and cleared when the result is
     * shown or the wait dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch task now running for pendingItem; it is cancelled with interruption when the wait
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's URL by isNewHtml; volatile, so a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastHtml;

    /**
     * True when Playlist.isExpandable says the track resource arrays need the playlist manager;
     * saved across recreation and checked in onRestart and onStop before reloading or saving.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and the service are ready, in refreshTrackList or
     * onServiceConnected, track 0 starts and the flag clears; onCreate resets it to false, so it
     * is not carried across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the busy indicator; null before the
     * options menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshAnimation request made before the menu existed, so
     * onCreateOptionsMenu can start the indicator; saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. A restored
     * true value makes onCreate reload the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * List shown on screen. It can be the very object the service holds, since onServiceConnected
     * adopts the service's copy, and it is replaced wholesale when the playlist manager broadcasts
     * a loaded or expanded list.
     */
    private Playlist playlist;
    private AudioCache playlistLoader;

    /**
     * Views looked up lazily with findViewById. onStop nulls seekBar and trackTitleView so they
     * are found again, and nulling trackTitleView also makes updateSeekBar rewrite the title from
     * the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app name, filled from AppNameResolver in onCreate while still -1
     * and used for the fallback share text.
     */
    int sourceId = -1;
    /**
     * Sound request in progress, the code 1, 2 or 3 plus the track index, or -1 for none. Both
     * survive the trip through the write-settings screen and the permission dialogs, and each end
     * of that flow resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast, which afterwards only swaps its text before showing it
     * again.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls; applyThemeColor overwrites it from the toolbar theme in
     * onCreate and from the swatch callback later.
     */
    private int foregroundColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while off, derived from foregroundColor by
     * ThemeUtils.getInactiveColor when a toolbar theme exists.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the audio connection callbacks, while serviceStartRequested marks that
     * bindService was called; together they stop onStart from binding twice and let onStop unbind
     * a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Each of these context-menu entries is added, and its choice handled, only while its flag is
     * true; shareActionEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies on its next tick; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info results go
     * through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Audio service connection. On connect it shows the current position and starts blinking if
     * paused, then reconciles playlists: when the service already holds this same playlist the
     * activity adopts the service's object so both share one current index and state; when the
     * service holds none or an empty one it receives this activity's list. A different non-empty
     * service playlist is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only carries a reference to the service, read through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Blinking starts when paused if no local playlist exists yet or the paused list is
            // this playlist.
            if ((playlist == null || isPlaylistPlaying()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Both the adopt branch and the hand-over branch reset startIndex and turn
                        // auto-play off, the same reset every hand-over in this class performs.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request made while the service was still connecting is honoured here,
                // once.
                if (startProgressOnReady) {
                    playTrack(0);
                    startProgressOnReady = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache file is selected before the sync task starts, so the task runs against
            // this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("Audio272471_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272471.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and playlistLoader are reset on disconnect.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the current-time view has been looked up. Example: starting with
            // blinkVisible false, the first tick hides the label and sets the flag, the second
            // tick shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second, writing the seek bar and the time label, and
     * reposts itself only while the service reports playing, so a pause or stop ends the loop. A
     * position of -1 shows 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(Audio272471.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored; any other tapped row starts playing.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses its action as group id and the row
     * index as item id, which is how onContextItemSelected recovers both. Download entries appear
     * only for downloadable items that are not live, pause and stop only for the row the service
     * is now playing from this same playlist, and restart whenever audioService is set. An invalid
     * index gives an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only where hasTelephony reports a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                menu.add(MENU_DOWNLOAD_WITH_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                // Cancel is issued as a direct call, so it needs the bound cache service.
                if (audioCacheService != null) {
                    menu.add(MENU_SELECT_CACHE, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(MENU_PLAY_STREAM_ONLY, index, 0, R.string.audio_context_menu_play_download);
                menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(MENU_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                menu.add(MENU_PAUSE_PLAYBACK, index, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP_PLAYBACK, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(MENU_RESET_PLAYBACK, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272471_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker.
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEvent() {
        // "Audio" lower-cased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for a track. A non-empty title gets the non-empty ones of artist,
     * album and year in parentheses, comma separated, and then the URL when the item shows it;
     * with no title the URL alone is used. Example for an item that does not show its URL: title
     * "Song", artist "A", album "B" gives "Song (A, B)"; title "Song" with only album "B" gives
     * "Song (B)". The result is wrapped in the listening_to string, or is empty when nothing was
     * found.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks Audio272471_PlaylistManager to load the saved JSON playlist. maxAgeMillis bounds how
     * old the saved file may be: callers pass 86400000, one day, normally and 0 when track-info
     * state is being restored. PlaylistManagerReceiver handles the answer: a loaded list is taken
     * over and a not-loaded one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.LOAD", null, this,
                Audio272471_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio272471_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a fetch result into the dialog texts. A result that is not TrackResult.empty(),
     * compared by reference, adds its song title below the item title after a blank line and
     * builds the stream block: online when streamStatus is non-zero, then current and unique
     * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is kept
     * and the stream block is empty. Artist, album and year are always cleared, which hides their
     * sections; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackResult info) {
        if (info != null && info != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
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
     * Ends a fetch: the task and pending item are cleared at once, then on the handler's thread
     * the wait dialog is removed and the info dialog shown from scroll 0. Posting lets a callback
     * running on any thread call this, since dialogs are shown on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * PLAYLIST_MODE preference, then toasts the message if one is given. Switching to SEQUENTIAL
     * only changes the mode fields; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local playlist or hasSameOrder
            // reports an order different from the list just shuffled above, so one Playlist object
            // shared with this activity is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning; getShuffleMode reads the mode back from this
                // preference on its next call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * with the active tint; OFF and any other value use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its own setter and on the local playlist,
     * updates the icon, stores REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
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
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only when playing is true and the service holds
     * this screen's playlist, so another list playing in the service still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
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
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service maps that URL to.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for a non-null URL that differs from lastHtml; a null URL is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Hands a freshly loaded list to the service while keeping the playing position. If the
     * service list is not equal to the screen's list but describes the same playlist, the
     * service's track is located in the new list and made current there. The service's playback
     * state is copied onto the new list and the list installed. If the service holds another
     * playlist nothing is handed over; with no service list the new one is installed directly.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Another playlist is in the service, so it is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 whose item is no longer the one playing forces a
                    // search; if that track now sits at 5 in the new list, first by item and then
                    // by URL, 5 becomes current. If neither search finds it, index is -1 and
                    // setCurrentIndex runs only if isValidIndex accepts that value.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whether or not the lists were equal, so the installed object reports the
                // real player state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and afterwards
     * only its text is replaced.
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
     * A colour of -1 means the active colour comes from the toolbar theme attribute; any other
     * value is used directly. The inactive colour is derived from it when a toolbar theme exists
     * and otherwise equals it. Play, pause, previous, next, title and both time labels get the
     * active colour; shuffle and repeat get the inactive one until updateModeIcons retints them
     * for their mode.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                foregroundColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            foregroundColor = color;
        }
        inactiveColor = foregroundColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), foregroundColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(foregroundColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(foregroundColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(foregroundColor);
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
     * Starts one track: it is marked current locally, and if the adapter has an item at that index
     * and audioService is set, this playlist is installed in the service and the play action sent
     * with TRACK_INDEX. With audioService null nothing is sent.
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
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar rewrite the title from
            // the service, because it only does so while this field is null.
            trackTitleView = null;
            // When not bound, the same intent is used to bind again; when bound, the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types passed by this class's callers; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitleText(String text) {
        // Recorded even when the view is missing, so the text is still saved and restored with the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A builder
     * with key, expand mode, the stored shuffle and repeat modes and the owner class is placed in
     * the manager's current-playlist slot before the service starts; the intent then supplies the
     * four array ids, the JSON file name and SAVE_AFTER_EXPANDING so the result is also written
     * out. The refresh indicator runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272471_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272471/playlist_755048_495624_272471";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio272471_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272471_track_files);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272471_track_titles);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272471_track_descriptions);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272471_track_types);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio272471_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list: the first call creates the PlaylistAdapter, later
     * calls swap its playlist. It then scrolls to the listIndex saved by saveListPosition, or 0
     * when none was saved.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272471));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (startProgressOnReady && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: track 0 starts when the service is stopped, or when it
                // is paused on a different playlist; a pause on this same playlist is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                startProgressOnReady = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to the name of OFF when unset. Enum.valueOf throws
     * IllegalArgumentException for a stored string that names no constant. The playlist, service
     * and OFF fallbacks below apply only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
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
     * Same lookup as getRepeatMode on the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first completely visible row under listIndex in the activity's own preferences,
     * using 0 when the layout manager returns -1 because no row is fully visible, plus the
     * playlist's playback state name and current index. Called on every pause and before a refresh
     * rebuilds the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service is connected and holds the same playlist as this screen, whatever its
     * playback state; the seek bar, play and pause buttons and service broadcasts are all gated on
     * it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's per-app grant, checked by
     * Settings.System.canWrite; earlier releases always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Also makes the time label visible again, since the timer may stop on a hidden phase; skipped
     * until the label view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is the busy indicator. Before the options menu
     * exists the request is remembered in startProgressWhenReady and onCreateOptionsMenu starts
     * it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator when the item exists and always drops a remembered start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and the current-time label back to zero after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-syncs the player strip with the service. The seek bar is enabled only while the service
     * holds this playlist; then, with a track loaded, its maximum becomes the duration, the
     * position and both time labels are written with -1 shown as 0:00, and the once-a-second
     * progressUpdater is posted if playing. A new change listener is installed on each call.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and the
                        // broadcasts arrive with fromUser false and are ignored. The label follows
                        // a drag even when the service holds another list, but no seek is sent
                        // then.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself travels through the manager's
     * static setCurrentPlaylist before the save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio272471.PlaylistManager.action.SAVE", null, this,
                Audio272471_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio272471_playlist.json");
        Audio272471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Retints the shuffle and repeat indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Return from the write-settings screen opened by requestSettingsPermission with request code
     * 50. If the grant was given and a request is pending, it continues to the storage permission
     * step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQ_WRITE_SETTINGS = 50;

        if (requestCode == REQ_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player strip buttons. Play installs this playlist in the service and plays its
     * current index, 0 without a playlist. Previous and next go through the service only while it
     * holds this playlist; otherwise they just move the local current row. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", ((this.playlist != null) ? this.playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whatever playlist the service holds.
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else {
                // The service holds another list or none, so only the local selection moves and
                // the rows are redrawn to show it.
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Example: a stored ONE_TRACK moves to ALL_TRACKS and toasts repeating_all_songs.
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id the action.
     * An item id of -1 or an unknown group goes to the superclass. Sound actions check the
     * write-settings grant first and either continue to the storage permission or ask for the
     * grant; share builds a text/plain send intent; track info opens the wait dialog, whose
     * preparation starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        final int index = menuItem.getItemId();
        if (index != -1) {
            handled = true;

            switch (menuItem.getGroupId()) {
                case MENU_SET_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            // 1, 2 and 3 are the codes requestSoundPermission maps to ringtone,
                            // notification and alarm.
                            this.requestSoundPermission(1, index);
                        } else {
                            this.requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, index);
                        } else {
                            this.requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_SET_ALARM:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, index);
                        } else {
                            this.requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(index);
                            if (item != null) {
                                String sharedText = this.buildNowPlayingText(item);
                                if (sharedText.length() == 0) {
                                    // With nothing to say about the track, the text names the app
                                    // instead.
                                    sharedText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                        } else {
                            Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            item.source.isLive();
                            // Picked up by onPrepareDialog when the wait dialog is prepared.
                            this.pendingItem = item;
                            this.showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_WITH_PLAY:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // With the cache service bound the download is a direct call;
                            // otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service. AudioCacheServiceReceiver plays the track when a cache
                            // broadcast carries AUTOPLAY true with this URL.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true); // true = autoplay
                            } else {
                                Intent downloadIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, false); // false = no autoplay
                            } else {
                                Intent downloadIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_SELECT_CACHE:
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(index);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.url);
                            }
                        }
                    }
                    break;
                case MENU_PLAY_TRACK:
                    this.playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAY_STREAM_ONLY:
                    this.playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is now playing from this
                // playlist, the same condition under which onCreateTrackMenu offered them.
                case MENU_PAUSE_PLAYBACK:
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean sameTrack = samePlaylist ? this.playlist.isCurrentIndex(index) : false;
                        if (sameTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_STOP_PLAYBACK:
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean sameTrack = samePlaylist ? this.playlist.isCurrentIndex(index) : false;
                        if (sameTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Restart rewinds. For the row now playing the service seeks to 0 and, when bound,
                // the cache's stored progress is zeroed; for any other row only the stored
                // progress is zeroed, which needs the cache service. The rows are redrawn when
                // something changed.
                case MENU_RESET_PLAYBACK:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistUpdated = false;

                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean sameTrack = samePlaylist ? this.playlist.isCurrentIndex(index) : false;
                        if (sameTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            // Reset the playback position to 0
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                // Tell the cache service to reset the progress to 0.
                                final String url = this.playlist.getUri(index);
                                this.audioCacheService.setProgress(url, 0);
                            }
                            playlistUpdated = true;
                        } else {
                            if (this.audioCacheService != null) {
                                // Tell the cache service to reset the progress to 0.
                                final String url = this.playlist.getUri(index);
                                this.audioCacheService.setProgress(url, 0);
                                playlistUpdated = true;
                            }
                        }
                        if (playlistUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the player strip and list, restores dialog and indicator state, then obtains the
     * playlist. If the manager is idle, an expandable playlist is requested from it and arrives
     * later by broadcast, while a plain one is built from resources at once. If the manager is
     * already loading or expanding, only the flags are recomputed on a fresh start and the refresh
     * indicator is shown while expanding. Volume stream, ads and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio272471_activity_title);

        // ViewStub

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE); // hide the ViewStub
            }
        }

        // Buttons

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView need not remeasure
        // itself when items change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.sourceId == -1) {
            this.sourceId = AppNameResolver.getAppNameResId(this);
        }

        // Restore whether we are showing track info dialog
        boolean handleNotifyChange = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch or an open info dialog counts as track-info state, which forces the
            // age-0 reload below.
            handleNotifyChange = this.pendingItem != null ? true : this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title before any service broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.startProgressOnReady = false;

        if (!Audio272471_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272471_track_types,
                    R.array.Audio272471_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Load a cached playlist if it's available and not expired; while the track info
                // dialog is involved, always reload it
                loadPlaylist((!this.showingTrackInfo && !handleNotifyChange) ? 86400000L : 0L);
            } else {
                // Create the playlist before loading the cache file (for use with single tracks)
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio272471/playlist_755048_495624_272471";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio272471_track_files, R.array.Audio272471_track_titles,
                        R.array.Audio272471_track_descriptions, R.array.Audio272471_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                this.playlist = resourceBuilder.build();

                this.refreshTrackList();
            }
        } else {
            // A restored instance already has these flags from the bundle; a fresh one recomputes
            // them while the manager works.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272471_track_types,
                        R.array.Audio272471_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio272471_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme; onToolbarSwatchReady calls this again with
        // its theme colour.
        this.applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills them each time they are shown.
     * The info dialog clears showingTrackInfo when closed with OK or cancelled. Cancelling the
     * wait dialog cancels the running fetch, clears the pending item and removes the dialog, so it
     * is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, final int which) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                break;
            }
            case DIALOG_WAIT_TRACK_INFO: {
                final ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(this.getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);

                waitDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-visible icon when enabled or removes it,
     * and keeps the refresh item only while needRefreshAction is set. A refresh start requested
     * before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            // refreshMenuItem is kept only while the refresh action applies, so
            // startRefreshAnimation never touches a removed item.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running info fetch and drops the pending item and service reference; unbinding and
     * receiver cleanup already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
    }

    /**
     * Shuffle items leave handled false, so they also reach the superclass; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Need to save list position because refresh will rebuild
                // the list so the recycler view can be updated.
                this.saveListPosition();
                this.expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track message.
                Toast errorToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                errorToast.show();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share: {
                    // Share text prefers the service's title unless it equals the no_track string,
                    // followed by the URL for items that show it; without a loaded service track
                    // it falls back to the local current item, and finally to the app name.
                    String sharedText = "";

                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String title = this.audioService.getTrackTitle();
                        if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                            sharedText = this.getString(R.string.listening_to, title);
                        }
                        final AudioItem item1 = this.audioService.getCurrentItem();
                        if (item1 != null && item1.showsUrl()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += item1.url;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        final AudioItem item1 = this.playlist.getCurrentItem();
                        sharedText = this.buildNowPlayingText(item1);
                    }

                    if (sharedText.length() == 0) {
                        sharedText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.sourceId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    startActivity(shareIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible row is saved on every pause so refreshTrackList can scroll back to it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding heading, rule and text of every
     * empty section and using track_has_no_title for a missing title. For the wait dialog it
     * starts the fetch that fits pendingItem: an HTML fetch for live streams whose URL isNewHtml
     * accepts, an asset read for bundled files, a URL read for the rest. A missing item posts the
     * error task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_WAIT_TRACK_INFO: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live URL that isNewHtml rejects is shown at once with
                        // TrackResult.empty() and no fetch.
                        if (this.isNewHtml(item.url)) {
                            this.pendingItem = item;

                            final HtmlFetchTask.Callback trackInfoComplete = new Audio272471TrackResultCallback(this, item);
                            HtmlFetchTask fetchTask = new HtmlFetchTask(trackInfoComplete);
                            this.infoTask = fetchTask;
                            fetchTask.execute(item.url);
                        } else {
                            this.showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        this.pendingItem = item;

                        final TrackInfoCallback trackInfoComplete = new Audio272471TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoComplete);
                            this.infoTask = assetTask;
                            try {
                                String assetUri = item.url;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Asset names are relative to the playlist folder: "a.mp3" in
                                // folder "tracks" opens "tracks/a.mp3"; a null or empty folder
                                // leaves the name unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + '/' + assetUri;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetUri);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio272471ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(trackInfoComplete);
                            this.infoTask = urlTask;
                            urlTask.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio272471TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the sub-menu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared; repeat_mode_off is the starting choice before the switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = null;

        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int subId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(subId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    /**
     * Finishes a storage permission request from requestSoundPermission: a grant sets the
     * remembered track as the matching sound type. The pending fields are reset afterwards in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return with an expandable playlist, ads refresh and the manager's status picks the
        // reload: an EXPANDED list is expanded again and a SAVED one is loaded if no older than
        // one day.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272471_PlaylistManager.getStatus(Audio272471.this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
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
        // Marks that an instance is being retained for a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, lastHtml, the info dialog's texts and
     * scroll, the refresh flags, expandability and the title text. The scroll is read only while
     * the info dialog is showing; otherwise none is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        final AudioItem item = this.pendingItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", this.lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, once per start, then
     * registers receivers for cache, player, ringtone and playlist-manager broadcasts, each only
     * if not already registered, and finally syncs the seek bar. onStop undoes the bindings and
     * registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service when it is not running, so binding alone is
            // enough to get it.
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new Audio272471.AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Audio272471.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new Audio272471.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Audio272471.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, stops blinking, unbinds both services when bound or requested, unregisters the
     * four receivers, forgets cached views and stops the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio272471_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        this.stopBlinking();

        // serviceStartRequested covers a bind whose connection has not arrived yet, so that bind
        // is released too.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cleared so these views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int dominantSwatchColor, final int themeColor) {
        // -1 means no swatch, which keeps the controls background; the theme colour is applied
        // either way.
        if (dominantSwatchColor != -1) {
            this.swatchColor = dominantSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Second step of setting a sound: the request and index are remembered, then
     * WRITE_EXTERNAL_STORAGE is needed. Without it, a rationale dialog may come before the system
     * request, and onRequestPermissionsResult continues. With it, the track is set at once and the
     * pending state cleared. Codes other than 1, 2 and 3 set nothing.
     */
    void requestSoundPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio272471.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First step when system settings may not be written: after an explanation, OK opens the
     * system write-settings page for this package with request code 50, which onActivityResult
     * matches; cancel or back drops the pending request.
     */
    void requestSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Final step: requires mounted external storage and a valid track, rejects live streams and a
     * ringtone on devices without telephony, each with a toast naming the sound type; otherwise
     * SetRingtoneService receives the item, playlist folder and RingtoneManager type.
     */
    void setTrackAsSound(int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Takes over playlists from the manager. LOADED and EXPANDED both read the manager's current
     * playlist, reapply the stored repeat and shuffle modes, sync it with the service and redraw;
     * LOADED also saves it back and refreshes the seek bar and blinking. NOT_LOADED falls back to
     * expanding from resources. EXPANDED, and an ERROR whose status is ERROR_EXPANDING, stop the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService turns false when there is no service, or when the service holds a
                // non-null playlist different from the list shown before this broadcast, so the
                // push below never replaces another list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272471_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preference modes win over any modes carried by the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio272471_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.lagu.pop.Audio272471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf needs the STATUS extra to name a constant exactly.
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Registered for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts; the URL extra
     * is mapped back to a row with indexOfUrl, and a URL not in this playlist starts nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once the file is in the cache.
            if (playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the strip, but only while the service holds this screen's
     * playlist; broadcasts about another list are ignored. STATE_CHANGED sets buttons, blinking,
     * position and title per state and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is loading: its title and the pause button are shown and the
                        // display rewinds to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress updater.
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
                    String nowPlaying = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text that arrives while the service is
                    // stopped is blanked, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlaying);
                } else if (!"com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist row's cache record in line with the files and the
     * player. Saved flags are cleared when caching is off or the file is gone; queued rows get a
     * new download request when auto-download is on; rows marked playing or streaming that are not
     * the service's current track become stopped; and the current track gets streaming, playing or
     * paused from the service. If any record changed, the rows are redrawn on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272471 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] array) {
            boolean cacheChanged = false;
            // The playlist is read once, since a broadcast may replace it on the UI thread meanwhile.
            final Playlist playlist = this.activity.playlist;

            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // One of the tracks in this.activity.playlist may be playing now
                    boolean samePlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With another playlist in the service currentItem is AudioItem.empty(), and
                    // itemSelected is only acted on together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean itemSelected = item.isSameTrack(currentItem);

                            // Update item and downloaded state as necessary
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Example: a row marked saved whose file was deleted, or any saved
                                // row while caching is disabled, loses its saved flag.
                                if (cacheItem.saved && !(cacheEnabled && this.activity.cachedFileExists(url))) {
                                    this.activity.audioCacheService.setSaved(url, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !itemSelected) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Independent of the cache record checks above, the current row's
                            // state follows the service.
                            if (samePlaylist && itemSelected) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the saved flags are checked.
                    final int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.contains(url)
                                    && this.activity.audioCacheService.getItem(url).saved
                                    && !(cacheEnabled && this.activity.cachedFileExists(url))) {
                                this.activity.audioCacheService.setSaved(url, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            final boolean cacheChanged = ((Boolean) result).booleanValue();
            if (!this.isCancelled()) {
                if (cacheChanged && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
