/*
 * Runs a music player screen. It builds or loads a playlist, shows it in a RecyclerView, and sends
 * play, pause, skip, seek, shuffle and repeat requests to a bound AudioService, then mirrors the
 * service's state back into the seek bar, title and buttons. onStart binds the playback and cache
 * services and registers four broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so the two calls must pair. Playlists are either built directly from resource arrays or
 * delivered later by Audio275005_PlaylistManager broadcasts, and mergePlaylist reconciles them
 * with the service's copy. Long-press menus cover track info, setting a ringtone through a
 * two-permission chain, sharing and cache downloads.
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
import android.widget.AdapterView;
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
 * The activity serves as click listener for its own control buttons and as the PlaylistAdapter's
 * row-click and context-menu listener. setupTrackList passes this activity to the adapter twice,
 * once for each of those two roles.
 */
public class Audio275005 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Activity request codes
    private static final int PERMISSIONS_REQUEST_MUSIC_RINGTONE = 1;
    /**
     * These request codes are also the switch keys that pick the RingtoneManager type in
     * checkStoragePermissionAndSave and onRequestPermissionsResult: 1 means ringtone, 2
     * notification sound and 3 alarm sound.
     */
    private static final int PERMISSIONS_REQUEST_MUSIC_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_MUSIC_ALARM_SOUND = 3;

    // Activity codes returned by Intents
    private static final int REQUEST_WRITE_SETTINGS_MUSIC_TRACK = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and onCreateDialog. Preparing the waiting dialog starts the info
     * fetch, and the fetch's completion path removes that dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    // Context menu groups
    private static final int POPUP_MENU_SET_AS_RINGTONE    = Menu.FIRST;
    /**
     * Each constant is used as a menu group id, while the item id carries the playlist position,
     * so onContextItemSelected switches on the group. With Menu.FIRST equal to 1, the values are 1
     * to 4 for ringtone, notification, alarm and share, 6 for track info, and 11 to 19 for the
     * playback and cache entries, so every action stays distinct.
     */
    private static final int POPUP_MENU_SET_AS_NOTIFICATION_SOUND = Menu.FIRST + 1;
    private static final int POPUP_MENU_SET_AS_ALARM_SOUND = Menu.FIRST + 2;
    private static final int POPUP_MENU_SHARE_TRACK        = Menu.FIRST + 3;
    private static final int POPUP_MENU_TRACK_INFO         = Menu.FIRST + 5;
    private static final int CONTEXT_MENU_CACHE            = Menu.FIRST + 10;
    private static final int CONTEXT_MENU_DOWNLOAD         = Menu.FIRST + 11;
    private static final int CONTEXT_MENU_CANCEL_CACHE     = Menu.FIRST + 12;
    private static final int CONTEXT_MENU_PLAY             = Menu.FIRST + 13;
    private static final int CONTEXT_MENU_PLAY_CACHED_OR_STREAM = Menu.FIRST + 14;
    private static final int CONTEXT_MENU_PAUSE            = Menu.FIRST + 15;
    private static final int CONTEXT_MENU_STOP             = Menu.FIRST + 16;
    private static final int CONTEXT_MENU_RESET            = Menu.FIRST + 17;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = Menu.FIRST + 18;

    /**
     * The list of playlist rows. CacheSyncTask, the receivers and the context-menu handlers all
     * redraw it through its adapter after state changes.
     */
    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    // Save/restore keys
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The track-info keys
     * let the info dialog come back with the same text and scroll offset after the activity is
     * recreated.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWN_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    // Save/restore keys for playlist
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys in the activity's private preferences (getPreferences), written by savePlaybackState.
     * In this class only LIST_INDEX is read back, by setupTrackList, to restore the scroll
     * position.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    // Shared preference keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the named preference file used by getShuffleMode, getRepeatMode, setShuffleMode and
     * setRepeatMode. They hold the enum constant's name(), for example "SHUFFLE" or "ALL_TRACKS".
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Misc variables
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenuItem runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item once it has found it. The flag survives recreation under the
     * START_PROGRESS_WHEN_ACTION_READY key.
     */
    private boolean refreshPending;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, it is saved across recreation, and onPrepareDialog fills the dialog's views only
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is set before
     * showDialog(DIALOG_WAITING_FOR_TRACK_INFO) and cleared when the fetch completes, fails or is
     * cancelled. It is saved as a Parcelable so a recreated activity still knows about it.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * A live track whose URL equals this value skips the HTML fetch and gets empty stream info
     * instead (see isNewTrackInfoHtml). Being volatile, a write from a worker thread becomes
     * visible to the main thread.
     */
    volatile String lastFailedHtml;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the receivers
     * compare it with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * When set, whichever of setupTrackList and the playback connection finds both a playlist and
     * a service first starts row 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    // Saved track info
    String trackInfoTitle;
    /**
     * These fields back the track info dialog. showTrackInfoDialog fills them, onPrepareDialog
     * copies them into views, and they round-trip through the saved-instance Bundle. A null or
     * empty value hides that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical offset of the description's scroll view. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 each time showTrackInfoDialog
     * builds new info.
     */
    int trackInfoScrollY;

    /**
     * The playlist this screen shows. It is replaced when the manager broadcasts a loaded or
     * expanded list. After onServiceConnected it may be the very object the service holds, so
     * changes made here can affect playback directly.
     */
    private Playlist playlist;

    // User interface
    private int primaryColor;
    /**
     * primaryColor tints the controls and any active indicator, and iconColor tints inactive
     * indicators. applyThemeColors recomputes both.
     */
    private int iconColor;
    private int toolbarColor;
    /**
     * These view references are looked up lazily on first use. onStop nulls seekBar and
     * trackTitleView so they are found again, and a null trackTitleView also tells updateSeekBar
     * to reload the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Stays -1 until onCreate resolves it. Share actions use it to name the app when no track text
     * can be built.
     */
    int listeningAppId = -1;

    // Pending permission requests
    private int pendingPermissionCode = -1;
    /**
     * A value of -1 in both fields means no permission flow is pending. The code field selects the
     * RingtoneManager type, and the "type" field holds the playlist index of the chosen track.
     * Each way out of the flow resets both to -1.
     */
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, so repeated shuffle and repeat messages update the
     * same toast.
     */
    private Toast toast = null;

    // Task that synchronizes the cache state with the playlist
    private Audio275005.CacheSyncTask cacheSyncTask;

    // Services
    private AudioService audioService;
    /**
     * Service instances taken from the binder's serviceRef. Each is null until its
     * onServiceConnected runs, so callers check for null before use.
     */
    private AudioCacheService cacheService;
    private AudioCache cacheConnectionHelper;
    /**
     * serviceStartRequested marks a bind that has been issued but not yet connected, so onStart
     * and playTrackAt do not bind twice. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These mirror the playback flags for the cache service. cacheBindRequested is set as soon as
     * bindService is called.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop. This keeps one registration per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * Switches for the long-press entries. They are read both when onCreateTrackMenu builds the
     * menu and when onContextItemSelected handles a choice.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    // User interface state
    private boolean shareMenuShown = true;

    // Blink state of the current time view
    private boolean blinkVisible = false;

    // Helper objects
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate, or -1 if no display was available.
     */
    private int initialRotation = -1;

    /**
     * Both tints start at a fixed default until applyThemeColors replaces them.
     */
    public Audio275005() {
        primaryColor = 0xDFFFFFFF;
        iconColor = 0xDFFFFFFF;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275005_activity_title);
    }

    /**
     * Builds share text for a track. A non-empty title comes first, then whichever of artist,
     * album and year are non-empty in parentheses joined by ", ", then the URL when showsUrl() is
     * true. For example, title "Song", no artist, album "Hits" and year "1999" give "Song (Hits,
     * 1999)". With an empty title the URL alone is used, even when showsUrl() is false. With
     * nothing usable the result is "", which callers test to choose a fallback.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";

        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                // A valid title
                nowPlaying = currentItem.title;
                final boolean hasArtist = currentItem.artist != null && currentItem.artist.length() > 0;
                final boolean hasAlbum = currentItem.album != null && currentItem.album.length() > 0;
                final boolean hasYear = currentItem.year != null && currentItem.year.length() > 0;
                // Each branch adds ", " only after something is already inside the parentheses, so
                // the text never starts with a comma. For example, artist "A" plus year "2001"
                // gives "(A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Supply additional details in parentheses
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += currentItem.artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + currentItem.album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + currentItem.year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += currentItem.album;
                            if (hasYear) {
                                nowPlaying += ", " + currentItem.year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += currentItem.year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (currentItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.url;
                }
            } else {
                // Title is empty. Use URL if valid
                if (currentItem.url != null && currentItem.url.length() > 0) {
                    nowPlaying = currentItem.url;
                }
            }
        }
        // listening_to is a format string that takes the built text. Empty text skips the
        // formatting, so callers can tell there was nothing to report.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * The storage-permission step of the set-as-sound flow, reached once system settings are
     * writable. It stores code and type first because a system permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingPermissionType. If storage access is already
     * granted it applies the choice at once: type is the playlist index, and code picks ringtone,
     * notification or alarm.
     */
    private void checkStoragePermissionAndSave(int code, final int type) {
        pendingPermissionCode = code;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the user first sees a choice dialog. Only OK
            // goes on to the system permission request; cancel, the negative button or an outside
            // tap clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale and request permission
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275005.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionCode);
                                        break;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No rationale needed. Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission is already held, so the choice is applied now and the pending pair is
            // cleared, because no onRequestPermissionsResult call will follow. An unknown code
            // does nothing.
            switch (code) {
                case PERMISSIONS_REQUEST_MUSIC_RINGTONE:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_MUSIC_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_MUSIC_ALARM_SOUND:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. mse is sent
     * as the maximum age in milliseconds: callers pass 86,400,000 (one day) normally and 0 when
     * track info was pending or showing at recreation.
     */
    private void loadPlaylistFromManager(long mse) {
        final Intent managerLoadIntent =
                new Intent("com.galrimex.lagu.pop.Audio275005.PlaylistManager.action.LOAD", null, this,
                        Audio275005_PlaylistManager.class);
        managerLoadIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
                "Audio275005_playlist.json");
        managerLoadIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", mse);
        startService(managerLoadIntent);
    }

    /**
     * Returns false for a null URL or for the URL stored in lastFailedHtml. In that case
     * onPrepareDialog skips the HTML fetch for a live track and shows empty stream info at once.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastFailedHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * cache path for that URL. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * The first step when Settings.System.canWrite is false. If the user agrees, it opens the
     * system write-settings screen for this package with REQUEST_WRITE_SETTINGS_MUSIC_TRACK.
     * onActivityResult then checks access again and continues with checkStoragePermissionAndSave
     * using the stored code and type. Refusal at any point clears both.
     */
    private void requestWriteSettingsPermission(final int code, final int type) {
        pendingPermissionCode = code;
        pendingPermissionType = type;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent grantIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                                startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS_MUSIC_TRACK);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * The completion point of a track info fetch. It clears the task and pending track at once,
     * then posts the UI work to the main thread because callers may run on another thread. A null
     * or empty result shows only the playlist title. Otherwise a non-empty stream song title is
     * appended after a blank line, and a SHOUTcast summary of status, listener counts and bitrate
     * is built.
     */
    void showTrackInfoDialog(final AudioItem track, final TrackResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        // The following UI update must run on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    final String linesep = System.getProperty("line.separator");
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Append the stream title to the track title
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + linesep + linesep + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Build SHOUTcast info for display
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + linesep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + linesep + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + linesep + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + linesep + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new dialog starts scrolled to the top. Only a recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog only once per id, so onPrepareDialog is what
                    // copies the fresh fields into its views each time.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(track.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with primaryColor while shuffle is on and with iconColor otherwise.
     * The SEQUENTIAL and default branches also reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, reshuffling each when
     * shuffle is turned on. The service copy is reshuffled only if its order differs from ours, so
     * a list shared by both sides is not shuffled twice. The mode's name is then stored for
     * getShuffleMode, and a non-empty msg is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Force the playlist to reshuffle
                playlist.shuffle();
            }
        }
        final Playlist sPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !sPlaylist.hasSameOrder(playlist))) {
                sPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences pref =
                getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit() writes synchronously, so the next getShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain repeat icon, both tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator
                            .setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, refreshes the indicator and stores
     * the enum name for getRepeatMode. onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF
     * through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences pref =
                getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by DialogInterface.BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Back presses and outside taps go to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The playing flag is combined with
     * isServicePlayingPlaylist, so while the service plays some other list this screen still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Adopts the service's playlist state into the newly loaded playlist
    private void mergePlaylist(Playlist newPlaylist) {
        // Moves the service's position and playback state onto a newly loaded list before the
        // service is given that list. If the service's list equals our current one, only the state
        // is copied. If the service holds an unrelated list, the method returns before calling
        // setPlaylist, so the service keeps its own list. With no service list at all, the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's current index. If that is -1 or no longer points
                    // at the track the service reports as current, the track is looked up in the
                    // new list, first as an item and then by URL. For example, if the service's
                    // index 3 still matches its current track, the new list gets index 3; if the
                    // track sits at 5 in the new list, the lookup finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that finds nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new list report playing or paused like the
                // list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Each dialog is built once per id, and onPrepareDialog supplies its contents. The waiting
     * dialog is an indeterminate spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch with interruption. It also clears
                // the pending track and removes the dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children. OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = infoBuilder.create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Has two jobs. For DIALOG_TRACK_INFO it copies the trackInfo fields into the view. For
     * DIALOG_WAITING_FOR_TRACK_INFO it starts the fetch for pendingTrack, choosing HTML, asset or
     * URL metadata according to the track's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View tmpView;
                View txt;
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading view, a line view and a text view. All three
                // are shown, with the text set, when the value is non-empty, and all three are
                // hidden otherwise. The same pattern repeats for album, year, SHOUTcast and
                // description.
                tmpView = trackInfoView.findViewById(R.id.artist_heading);
                txt = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tmpView = trackInfoView.findViewById(R.id.album_heading);
                txt = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tmpView = trackInfoView.findViewById(R.id.year_heading);
                txt = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tmpView = trackInfoView.findViewById(R.id.shoutcast_heading);
                txt = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tmpView = trackInfoView.findViewById(R.id.description_heading);
                txt = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text set above has had a
                            // chance to lay out. This restores the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // When there is no pending track, nothing is fetched and a runnable is posted to the
            // main thread instead.
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                // For live streams, HTML is fetched from the track URL unless isNewTrackInfoHtml
                // rejects that URL, in which case empty info is shown at once. Other tracks read
                // their metadata from a packaged asset or from the URL.
                if (track.source.isLive()) {
                    if (isNewTrackInfoHtml(track.url)) {
                        pendingTrack = track;
                        final HtmlFetchTask.Callback callback = new Audio275005$16(this, track);
                        trackInfoTask = new HtmlFetchTask(callback);
                        trackInfoTask.execute(new String[]{track.url});
                    } else {
                        showTrackInfoDialog(track, TrackResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    final TrackInfoCallback callback = new Audio275005$17(this, track);
                    // Asset tracks are opened relative to the playlist's folder when one is set.
                    // For example, folder "music" and url "a.mp3" open "music/a.mp3", while a null
                    // or empty folder opens "a.mp3".
                    if (track.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            final String streamUrl = track.url;
                            String assetPathname;
                            // This reads playlist.folder when a playlist is loaded.
                            final String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPathname = playlistFolder + "/" + streamUrl;
                            } else {
                                assetPathname = streamUrl;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(assetPathname)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            // The following UI update must run on the main thread
                            if (handler != null) {
                                handler.post(new Audio275005$18(this, track));
                            }
                        }
                    } else {
                        trackInfoTask = new UrlInfoTask(callback);
                        trackInfoTask.execute(new String[]{track.url});
                    }
                }
            } else {
                // The following UI update must run on the main thread
                if (handler != null) {
                    handler.post(new Audio275005$19(this));
                }
            }
        }
    }

    /**
     * A value of -1 means no swatch color. primaryColor is then read from the toolbar theme, or
     * kept as it is if that attribute is absent. iconColor is derived from primaryColor as the
     * theme's inactive color. Play, pause, previous, next, the title and both time labels get
     * primaryColor. The shuffle and repeat indicators get iconColor until their update methods
     * retint them by mode.
     */
    private void applyThemeColors(int defaultToolbarColor) {
        if (defaultToolbarColor == -1) {
            // No color supplied. Take the color from the toolbar theme
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = defaultToolbarColor;
        }
        iconColor = primaryColor;
        final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            final Context themeContext = ThemeUtils.getThemedContext(this, themeRes);
            iconColor = ThemeUtils.getInactiveColor(themeContext, primaryColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * The last step of the set-as-sound flow, where index is the playlist position. It checks, in
     * order, that external storage is mounted, that a playlist is loaded, that the item is valid,
     * that it is not a live stream, and, for ringtones, that the device has telephony. If all
     * checks pass it sends the item, folder and RingtoneManager type to SetRingtoneService. Any
     * failed check shows a long toast.
     */
    private void setAsRingtoneOrSound(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Cannot set live streams as audio file
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Cannot set ringtone on Wi-Fi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Media is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row. The index is set on our playlist first, then the adapter's item
     * is fetched, and nothing is sent unless both the item and the service exist. The service gets
     * our playlist, autoplay off and a play intent with TRACK_INDEX. trackTitleView is nulled so
     * the next updateSeekBar reloads the title. When not yet bound, it binds with the same intent;
     * otherwise it refreshes the seek bar now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Only play if the adapter has an item at this position
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores msg in statusText before showing it, so the saved status and the receivers' no_track
     * comparisons reflect the last requested title even if the view is missing.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. A template playlist
     * carrying the current shuffle and repeat modes becomes the manager's current playlist. The
     * EXPAND intent then carries the four array ids, the JSON file name and a request to save
     * after expanding. The refresh spinner stays up until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.galrimex.lagu.pop.Audio275005.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio275005_PlaylistManager.class);
        final Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.key = "Audio275005/playlist_755048_495624_275005";
        expanderBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.ownerClassName = getClass().getName();
        final Playlist expander = expanderBuilder.build();
        // Set before startService so the template is already in place when the manager handles the
        // intent.
        Audio275005_PlaylistManager.setCurrentPlaylist(expander);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275005_track_files);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275005_track_titles);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275005_track_descriptions);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275005_track_types);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275005_playlist.json");
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Runs on return from the write-settings screen. The result code is not used;
     * canWriteSystemSettings is checked again instead. If access was granted and a flow is
     * pending, it moves on to the storage permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_MUSIC_TRACK) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
                    checkStoragePermissionAndSave(pendingPermissionCode, pendingPermissionType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the long-press menu choices. onCreateTrackMenu adds each item with the action as
     * group id and the row position as item id, so INVALID_POSITION (-1) goes straight to super.
     * For example, long-pressing row 4 and picking Share arrives with group POPUP_MENU_SHARE_TRACK
     * and item id 4. Groups not listed here also go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        // The item id carries the playlist position, and the group id carries the action.
        // onCreateTrackMenu sets up the menu this way.
        final int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            handled = true;
            final int group = item.getGroupId();
            AudioItem trackItem;
            switch (group) {
                // Track info only stores the track and shows the waiting spinner. onPrepareDialog
                // then starts the fetch.
                case POPUP_MENU_TRACK_INFO:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            pendingTrack = trackItem;
                            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    break;

                // The three set-as-sound entries go straight to the storage permission step when
                // system settings are writable, and through the write-settings screen first
                // otherwise. The row position is passed as the "type" argument.
                case POPUP_MENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionAndSave(PERMISSIONS_REQUEST_MUSIC_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_MUSIC_RINGTONE, position);
                        }
                    }
                    break;

                case POPUP_MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionAndSave(PERMISSIONS_REQUEST_MUSIC_NOTIFICATION_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_MUSIC_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;

                case POPUP_MENU_SET_AS_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionAndSave(PERMISSIONS_REQUEST_MUSIC_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_MUSIC_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Share sends the track's now-playing text, or "listening to" plus the app name
                // when the track has neither title nor URL. A missing item or playlist shows a
                // toast and no share sheet opens.
                case POPUP_MENU_SHARE_TRACK:
                    // Start an activity to share the track
                    String msg = "";
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                msg = buildNowPlayingText(trackItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppNameResolver.getAppName(this, listeningAppId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

                // Both play entries call playTrackAt with the row position.
                case CONTEXT_MENU_PLAY:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PLAY_CACHED_OR_STREAM:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track. These are the same conditions under which onCreateTrackMenu
                // offers them.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restart rewinds the current track with seekTo(0) and clears its saved cache
                // progress. For any other row only the saved progress is cleared, which needs the
                // cache service. The rows are then redrawn to show the reset.
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean updateListRow = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateListRow = true;
                        } else if (cacheService != null) {
                            // The track is not playing, but we can still change the
                            // saved progress in the cache database
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateListRow = true;
                        }
                        if (updateListRow) {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download-and-play and download both skip live streams and non-downloadable
                // items. With the cache service bound they call it directly; otherwise they start
                // the service with a DOWNLOAD intent whose AUTOPLAY extra matches download's third
                // argument. AudioCacheServiceReceiver plays the track when the autoplay broadcast
                // arrives.
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.source.isLive()) {
                                // Download this track and play it afterwards
                                final String url = trackItem.url;
                                if (cacheService != null) {
                                    cacheService.download(url, false, true);
                                } else {
                                    final Intent cacheIntent =
                                            new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", url);
                                    cacheIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.source.isLive()) {
                                // Download this track without playing it
                                final String url = trackItem.url;
                                if (cacheService != null) {
                                    cacheService.download(url, false, false);
                                } else {
                                    final Intent cacheIntent =
                                            new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", url);
                                    cacheIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancel needs a bound cache service and has no intent fallback, and
                // onCreateTrackMenu offers it only when cacheService is set.
                case CONTEXT_MENU_CANCEL_CACHE:
                    if (playlist != null && cacheService != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Remove this track from the cache queue
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                // Delete works whether or not the cache service is bound, sending a DELETE intent
                // when it is not connected.
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Delete this track from local storage
                            final String url = trackItem.url;
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(url);
                            } else {
                                final Intent cacheIntent =
                                        new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the control bar, connects the buttons to onClick, sets up the RecyclerView,
     * restores saved track info and refresh state, then obtains the playlist. When the manager is
     * idle and the playlist is expandable, the saved JSON is loaded and arrives later by
     * broadcast. A non-expandable playlist is built here from resource arrays and shown at once.
     * When the manager is busy, the result also arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275005_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the inflated layout's own root id. If
            // inflate returns null, the stub is hidden.
            stub.setInflatedId(-1);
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

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (listeningAppId == -1) {
            listeningAppId = AppNameResolver.getAppNameResId(this);
        }

        boolean startingPlaylistManager = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWN_TRACK_INFO);
            lastFailedHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending fetch or an open info dialog marks this as a restore, which sets the
            // load's maximum age to 0 below.
            startingPlaylistManager = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }
        pendingAutoPlay = false;
        // While the manager reports a load in progress, nothing is started here, because its
        // broadcast will deliver the playlist.
        if (!Audio275005_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275005_track_types,
                    R.array.Audio275005_track_files);
            if (playlistExpandable) {
                // Restore the playlist from cache
                needsRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The value is 0 when track
                // info was pending or showing.
                long mse = showingTrackInfo || startingPlaylistManager ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylistFromManager(mse);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays, so
                // setupTrackList can run now without waiting for a broadcast.
                final Playlist.PlaylistExpander pathBuilder = new Playlist.PlaylistExpander(this);
                pathBuilder.key = "Audio275005/playlist_755048_495624_275005";
                final Playlist.PlaylistExpander builder = pathBuilder.withResources(this, R.array.Audio275005_track_files,
                        R.array.Audio275005_track_titles, R.array.Audio275005_track_descriptions,
                        R.array.Audio275005_track_types);
                builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is not in a Bundle,
            // so it is recomputed from the resource arrays.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275005_track_types, R.array.Audio275005_track_files);
            }
            // A running expansion shows the refresh spinner. If the menu does not exist yet,
            // refreshPending delays this until onCreateOptionsMenu.
            if (Audio275005_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // While this screen is in front, the hardware volume keys adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Determine the initial screen orientation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // A value of -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch color.
        applyThemeColors(-1);
    }

    /**
     * The share item is pinned with its icon or removed, depending on shareMenuShown.
     * refreshMenuItem is kept only for an expandable playlist, and a spinner requested earlier
     * through refreshPending is shown now. The method returns through the base class's
     * three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancelling with interruption means AsyncTask calls onCancelled rather than onPostExecute on
     * the fetch. The pending track and the service reference are also dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles toolbar and overflow items. Refresh saves the list position first and then
     * re-expands the playlist. The repeat choices need a playlist and pass to super without one.
     * The shuffle cases apply the mode and then set handled back to false, so
     * super.onOptionsItemSelected also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's track title, skipping the no_track placeholder, and adds the
            // URL when the item shows it. Without a service track it uses the local playlist's
            // current item, and failing both it names the app. Unlike the context-menu share, it
            // always starts the send intent.
            case R.id.share: {
                // Start an activity to share the current track
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, listeningAppId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop the playback service so nothing is playing
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, the playback state and the current index to the
     * activity's private preferences, then clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember our state
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. An unexpected repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem sub_shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (sub_shuffleItem != null) {
            final SubMenu sub_shuffleMenu = sub_shuffleItem.getSubMenu();
            if (sub_shuffleMenu != null) {
                // Update the checked status of shuffle menu item
                final MenuItem checked = sub_shuffleMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        final MenuItem sub_repeatItem = menu.findItem(R.id.repeat_mode);
        if (sub_repeatItem != null) {
            final SubMenu sub_repeatMenu = sub_repeatItem.getSubMenu();
            if (sub_repeatMenu != null) {
                // Update the checked status of repeat menu item
                int repeatMenuId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checked = sub_repeatMenu.findItem(repeatMenuId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The answer to the storage permission request. The code chooses the ringtone type and
     * pendingPermissionType supplies the playlist index. A denied or empty results array does
     * nothing, and codes from outside this flow go to super. Both pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(final int code, final String[] permissions,
                                           final int[] results) {
        switch (code) {
            case PERMISSIONS_REQUEST_MUSIC_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_MUSIC_NOTIFICATION_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_MUSIC_ALARM_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(code, permissions, results);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Runs when returning from stopped with an expandable playlist. It refreshes the ad, then
     * reads the manager's status: EXPANDED starts another expansion, SAVED reloads the JSON with
     * the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio275005_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try to load the saved playlist
                loadPlaylistFromManager(24 * 60 * 60 * 1000L);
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
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. Only while the info dialog is showing is the scroll
     * offset read from its scroll view, copied into trackInfoScrollY and saved. Otherwise no
     * offset key is written and onCreate defaults the offset to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML, lastFailedHtml);
        outState.putBoolean(SHOWN_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                final int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the playback service with a START intent unless it is already
     * bound or pending, binds the cache service, registers the cache, playback, ringtone and
     * playlist receivers, and refreshes the seek bar. onStop undoes each bind and registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent startIntent =
                    new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);

            // Binding creates the service if it is not running
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindRequested is set before binding, so onStop unbinds even if onServiceConnected
        // has not run yet.
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Register to receive service messages
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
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

        // Register to receive ringtone service messages
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // When the service is not yet connected, this call only disables the seek bar.
        // onServiceConnected calls it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds both services, unregisters the receivers, stops the blinker and leaves the time
     * label visible. Cached view references are dropped so they are found again, and the refresh
     * spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            final boolean isSaving = Audio275005_PlaylistManager.isSaving(Audio275005.this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with ours. This check
     * gates seeking, forwarding of previous and next, the play and pause buttons, and every
     * AudioServiceReceiver message.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * When present, the default swatch color paints the control bar. The dark swatch color becomes
     * primaryColor through applyThemeColors, or the theme color is used when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultToolbarColor, int toolbarDarkColor) {
        if (defaultToolbarColor != -1) {
            toolbarColor = defaultToolbarColor;
            final LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarDarkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Build the class names of our parent activities from a string array
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Below that, write access comes with the
     * install, so the method returns true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none,
     * and both the ringtone menu entry and setAsRingtoneOrSound depend on this check.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh action view. Before the options menu exists it sets refreshPending
     * instead, so that onCreateOptionsMenu can show the view later.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears refreshPending so a deferred
     * show is dropped.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Looks up the seek bar again. When the service is playing this playlist, it enables the bar
     * and loads the maximum, the position and both time labels from the service, showing 0:00 for
     * -1. A user drag then seeks the service. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Initialize the seek bar
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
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

                    // Start a delayed message to update the seek bar
                    if (audioService.isPlaying()) {
                        // seekBarUpdater reposts itself for as long as isPlaying stays true, so
                        // this starts a once-per-second update loop.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set a listener to change the playback position when the user
                // drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move playback. Progress set from code arrives with
                        // fromUser false, so the updater's setProgress calls do not seek.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes our playlist the manager's current playlist and then asks the manager to save it to
     * Audio275005_playlist.json. Completion arrives as PLAYLIST_SAVED, which the receiver accepts
     * with no further work.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.galrimex.lagu.pop.Audio275005.PlaylistManager.action.SAVE", null, this,
                        Audio275005_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275005_playlist.json");
        Audio275005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the control bar buttons. Play gives our playlist to the service and plays its
     * current index, or index 0 with no playlist. Previous and next go to the service when it is
     * playing this list; otherwise they only move our playlist's current index and redraw the
     * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, Audio275005.this,
                                    audioService.getClass());
                    playIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    playIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, Audio275005.this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, Audio275005.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, Audio275005.this,
                                    audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final android.support.v7.widget.RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, Audio275005.this,
                                    audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final android.support.v7.widget.RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Reads the stored enum name, defaulting to SEQUENTIAL when none is stored. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences pref =
                getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode
                    .valueOf(pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // When no mode was read, it falls back to our playlist's mode, then the service's, then
        // SEQUENTIAL.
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
     * Reads the stored repeat mode, defaulting to OFF. As with shuffle, a name matching no
     * constant makes valueOf throw, and the fallback order is our playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences pref =
                getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode
                    .valueOf(pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * A row tap from the adapter. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Every item uses its action as group id and the
     * position as item id, which onContextItemSelected decodes. Pause and stop appear only for the
     * service's current track, restart only while the service is connected, the cache entries only
     * for downloadable non-live tracks, and cancel only with the cache service bound. A null item
     * gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(POPUP_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as its switch, and
                // setAsRingtoneOrSound checks telephony again when the choice is applied.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(POPUP_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(POPUP_MENU_SET_AS_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(POPUP_MENU_SET_AS_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(POPUP_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
                }
                menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null) {
                    menu.add(CONTEXT_MENU_RESET, position, 0, R.string.audio_context_menu_restart);
                }
                if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    menu.add(CONTEXT_MENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_PLAY_CACHED_OR_STREAM, position, 0, R.string.audio_context_menu_play_download);
                    if (cacheService != null) {
                        menu.add(CONTEXT_MENU_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row. For example, if row 2 is cut off at the top and row 3 is
     * the first row fully on screen, 3 is stored; NO_POSITION, as with an empty list, stores 0.
     * The playback state and current index are written only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save player state
            final SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps the playlist in on later calls, then
     * scrolls to the row savePlaybackState stored. With autoplay pending and both playlist and
     * service present, it plays row 0 when the service is stopped, or when it is paused on some
     * other list. Because && binds tighter than ||, a stopped service plays whichever list it
     * held.
     */
    private void setupTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(
                        new PlaylistAdapter(this, Audio275005.this, Audio275005.this, playlist,
                                R.layout.audio_list_row_audio275005));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Start playing if we were waiting for the playlist
                final boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean handled = "com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!handled) {
                handled = "com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Tries the manager's broadcasts in turn and stops at the first action that matches. LOADED
     * and EXPANDED adopt the manager's current playlist with our stored modes, merge it into the
     * service, and rebuild the list and indicators. LOADED also saves the list again and starts
     * the blinker if the service is paused on it. NOT_LOADED falls back to expansion, and an ERROR
     * whose STATUS is ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean handled = false;
            if (!handled) {
                handled = "com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
                if (handled) {
                    // switchPlayer is decided before playlist is replaced, so it records whether
                    // the service was playing the old list or had no list. Only in that case is
                    // the new list pushed to the service afterwards.
                    boolean switchPlayer = audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                    // The modes come from preferences rather than from the loaded file, so the
                    // user's current choices override what was saved with the list.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final Playlist loadedPlaylist = Audio275005_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        mergePlaylist(playlist);
                        setupTrackList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        savePlaylist();
                        if (switchPlayer) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                        updateSeekBar();
                        // After a load while paused, the blinker is started, in line with the
                        // Paused handling in AudioServiceReceiver.
                        if (audioService != null && isServicePlayingPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            if (!handled) {
                handled = "com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
                // Try to expand the playlist automatically
                if (handled) {
                    expandPlaylist();
                }
            }
            if (!handled) {
                // EXPANDED mirrors LOADED but does not save again here, because the expand request
                // already asked the manager to save after expanding. It also ends the refresh
                // spinner.
                handled = "com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                if (handled) {
                    boolean switchPlayer = audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final Playlist loadedPlaylist = Audio275005_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        mergePlaylist(playlist);
                        setupTrackList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (switchPlayer) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    hideRefreshMenuItem();
                }
            }
            if (!handled) {
                handled = "com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            }
            if (!handled) {
                handled = "com.galrimex.lagu.pop.Audio275005.PlaylistManager.broadcast.ERROR".equals(action);
                if (handled) {
                    String statusString = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // PlaylistStatus.valueOf throws IllegalArgumentException if the STATUS
                        // string names no constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshMenuItem();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the seek bar, and starts the
     * blinker if the service is paused on our list or we have no list. If the service already
     * holds a non-empty list that isSamePlaylist matches, we adopt its object so both sides share
     * state. If it holds an empty list or none, it is given ours, and a different non-empty list
     * is left alone. Pending autoplay then starts row 0, and the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef still resolves.
            // A bind to any other service would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if ((playlist == null || isServicePlayingPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears serviceBound only. audioService keeps its reference until onDestroy or a new
            // connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * Once bound, points the cache service at this screen's Audio275005_cache.dat and starts a
     * CacheSyncTask to reconcile cache records with the playlist. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("Audio275005_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275005.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnectionHelper = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on a
     * Paused broadcast and after a connect or load while the service is paused. It is stopped on
     * Preparing, Playing, Stopped and in onStop, and each of those also makes the label visible
     * when it exists, so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    // Updates the seek bar once a second while the service is playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops rescheduling once the service stops playing, or once onStop has
            // nulled the seek bar reference.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Here the position is -1. SeekBar clamps progress below its minimum to 0,
                        // and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache records with the playlist in doInBackground, reading the activity's
     * playlist and services from a worker thread. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275005 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // With the cache disabled, deleteOnRemove is false and every saved record is
                // unsaved below, because itemSaved requires it. With the cache enabled, a saved
                // record is unsaved only when its file is missing.
                final boolean deleteOnRemove = CacheSettings.isCacheEnabled();
                final boolean prefetch = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlaylistLoaded =
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current track so that no row matches it.
                    final AudioItem currentItem = isPlaylistLoaded ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    final int length = playlist.size();
                    CacheItem cacheItem;
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            // Determine if this track is the track currently playing
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // If the item is saved, make sure the file still exists
                                if (cacheItem.saved) {
                                    final boolean itemSaved =
                                            deleteOnRemove && activity.isCachedFilePresent(url);
                                    if (!itemSaved) {
                                        // Unsave the track
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With prefetch on, queued tracks that are downloadable and not
                                // live start downloading. A PLAYING or STREAMING record may belong
                                // only to the current track of a loaded list, so any other such
                                // record is set to STOPPED.
                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Start downloading the file
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Reset streaming and playing files that are not the current track
                                    if (!isPlaylistLoaded || !isCurrentItem) {
                                        activity.cacheService
                                                .setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and otherwise left
                            // unchanged. For example, a track the service is streaming ends up
                            // STREAMING even if its record said QUEUED.
                            if (isPlaylistLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService
                                                .setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not available. Just validate the contents
                    final int length = playlist.size();
                    // Without the service, only the saved flags are checked, using the same rule
                    // as above.
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).saved
                                    && !(deleteOnRemove && activity.isCachedFilePresent(url))) {
                                // Unsave the track
                                activity.cacheService.setSaved(url, false);
                                changed = true;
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
        protected final void onPostExecute(final Object result) {
            // The Boolean result unboxes into the changed flag, and the rows are redrawn only when
            // some record changed.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the UI, but only while the service plays this playlist, so
     * broadcasts about any other list are dropped. Each action is tried in turn until one matches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Process an intent broadcast by the audio service
            final String action = intent.getAction();
            boolean handled = false;

            // Ignore messages from an unrelated player
            if (isServicePlayingPlaylist()) {
                if (!handled) {
                    handled = "com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action);
                    if (handled) {
                        final String state =
                                intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                        intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                        // valueOf throws IllegalArgumentException for an unknown STATE string and
                        // NullPointerException when the extra is missing.
                        switch (AudioService.PlaybackState.valueOf(state)) {
                            // Preparing shows the title and the pause button, stops blinking and
                            // zeroes the position. Playing restarts the seek bar loop through
                            // updateSeekBar. Paused starts blinking. Stopped zeroes the bar and
                            // blanks the title unless it already shows no_track. Every state ends
                            // by redrawing the rows.
                            case Preparing:
                                if (audioService != null) {
                                    setTrackTitle(audioService.getTrackTitle());
                                }
                                updatePlayPauseButtons(true);
                                if (blinker != null) {
                                    if (currentTimeView != null) {
                                        blinker.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;

                            case Playing:
                                // Start updating the seek bar
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                if (blinker != null) {
                                    if (currentTimeView != null) {
                                        blinker.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;

                            case Paused:
                                updatePlayPauseButtons(false);
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;

                            case Stopped:
                                // Reset the seek bar
                                if (seekBar == null) {
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                updatePlayPauseButtons(false);
                                if (blinker != null) {
                                    if (currentTimeView != null) {
                                        blinker.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                                break;

                            default:
                                break;
                        }
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                if (!handled) {
                    handled = "com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action);
                    if (handled) {
                        // Update the seek bar with the new position
                        if (seekBar != null) {
                            // Moves the bar and the label to SEEK_POSITION, which defaults to 0
                            // when the extra is absent.
                            final int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                }
                if (!handled) {
                    handled = "com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (handled) {
                        // Show "No Track" if there is no now playing info.
                        String nowPlaying = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                        // Empty or missing text shows no_track. While the service is stopped and
                        // statusText holds anything other than no_track, the incoming text is
                        // blanked so the stopped title stays empty.
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Don't add the track info if we just stopped playback
                            nowPlaying = "";
                        }
                        setTrackTitle(nowPlaying);
                    }
                }
                if (!handled) {
                    handled = "com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action);
                }
                if (!handled) {
                    handled = "com.galrimex.lagu.pop.broadcast.ERROR".equals(action);
                    if (handled) {
                        // An ERROR broadcast puts its message in the title area; a missing message
                        // leaves the title as it is.
                        final String message = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // A download asked for with autoplay plays its track once the file is in the cache.
            if (playlist != null && arg1.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)) {
                // The track is found by its FROM_URI URL, and a URL that is not in the list gives
                // a negative index, so nothing plays. For example, a DOWNLOADED or
                // ALREADY_IN_CACHE broadcast for row 7's URL with AUTOPLAY true calls
                // playTrackAt(7).
                final int index = playlist.indexOfUrl(arg1.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }
}
