/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView and drives a bound
 * AudioService by sending it command intents, while mirroring its state on a seek bar, time labels
 * and play/pause buttons. Playlists are either built here from resource arrays or loaded, expanded
 * and saved through Audio275440_PlaylistManager, whose results return as broadcasts that replace
 * the playlist and keep the service on it. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both playlist copies. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service-dependent code only works between them.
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener; refreshList passes it three times to the PlaylistAdapter constructor.
 */
public class Audio275440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable only delegates to it.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Cancelled and cleared in onStop, so a sync that is still running does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These values are used as context-menu group ids, while the menu item id carries the track
     * index. For example, "alarm sound" on track 7 arrives in onContextItemSelected with group 3
     * and item id 7.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ADD_TO_OFFLINE = 11;
    private static final int CONTEXT_MENU_ADD_TO_OFFLINE_PLAYBACK = 12;
    private static final int CONTEXT_MENU_DELETE_FROM_OFFLINE = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_START_OVER = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 19;
    /**
     * These request codes equal CONTEXT_MENU_SET_RINGTONE, _NOTIFICATION and _ALARM (1, 2, 3), so
     * requestStoragePermission can pass the menu action straight through as the permission request
     * code, and onRequestPermissionsResult maps it back to a ringtone type.
     */
    private static final int REQUEST_PERMISSION_ACCESS_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_ACCESS_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ACCESS_EXTERNAL_STORAGE_SET_ALARM = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the return from the system
     * write-settings screen from any other result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them, so the
     * three methods must agree.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Chosen on the cache service as soon as cacheConnection reports it connected.
     */
    private static final String CACHE_FILE_NAME = "Audio275440_cache.dat";
    private static boolean firstRun = true;
    private int toolbarColor;
    /**
     * Assigned as key to the expander in both onCreate's non-expandable branch and
     * expandPlaylist, so both playlist paths read the same asset.
     */
    private String PLAYLIST_ASSET = "Audio275440/playlist_755048_495624_275440";
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver, and the share actions use
     * it to name the app when no track text is available.
     */
    int fallbackTitleRes = -1;
    /**
     * Together with pendingItemIndex this remembers which ringtone-type action and which track are
     * waiting while the user visits the system settings screen or answers a permission prompt. -1
     * means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is on screen; it is saved with the instance state so a
     * recreated activity knows to restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description; read from the live scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between the track-info menu choice
     * and showTrackInfo or a cancel, so a non-null value in saved state means a fetch was
     * interrupted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    /**
     * Compared by isNewHtml against a stream URI; declared volatile, so a write from any thread is
     * visible to the UI-thread read.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * The last text given to setTrackTitle; saved and restored, and compared with the no_track
     * string by AudioServiceReceiver to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Chooses the playlist source: true means load, expand and save through
     * Audio275440_PlaylistManager; false means build the playlist in place from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh action has been removed; the
     * refresh animation methods test it before touching the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation requested before the menu item existed, so onCreateOptionsMenu can
     * start it later; saved under "StartProgressWhenActionReady" so the request survives
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists can be
     * refreshed.
     */
    private boolean needRefreshAction;
    /**
     * Used both as the analytics activity type and as the base of getEventName, which yields
     * "audio_event".
     */
    private static final String ACTIVITY_TITLE = "Audio";
    /**
     * The activity's own playlist. After onServiceConnected it may be the very same object the
     * service holds, in which case index and mode changes made here are seen by the service too.
     */
    private Playlist playlist;
    private AudioCache playlistLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is raised before bindService and serviceBound only once the connection
     * arrives, so a second onStart in between does not bind twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Each receiver is non-null only while registered: onStart registers it when null, and onStop
     * unregisters it and sets it back to null, keeping registrations balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused by showToast, so quick repeated toggles replace the text instead of
     * queuing several toasts.
     */
    private Toast toastMessage = null;
    /**
     * Overwritten with theme or swatch colors by applyToolbarColors, which onCreate calls at its
     * end.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Flipped on every BlinkTimer tick to alternate the current-time label between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * task callbacks use it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    private static String getEventName() {
        // The result is always "audio_event", derived from ACTIVITY_TITLE.
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the toolbar title in onCreate.
        return getString(R.string.Audio275440_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates entirely to the shared static checker with the fixed key "material".
        return helper.check(this, "material");
    }

    /**
     * Only the write-settings request is handled here. Whether it was granted is judged by
     * querying canWriteSettings again, not by resultCode; on success the action continues to the
     * storage-permission step, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must have been set by requestWriteSettingsPermission; for example,
                // choosing "alarm sound" on track 2 leaves type 3 and index 2 here.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        // Called for every request code, so the superclass still sees results that are not handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play command so playback starts
                // from this screen's list; startIndex is reset to 0 each time.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Commands use the service's own action strings and class and travel through
                // startService, so they reach the running service whether or not it is bound at
                // that moment.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist the service moves the track; otherwise only the
            // local cursor moves and the list is redrawn to show the new current row, without
            // playing anything.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on the persisted mode read from preferences, not on the playlist's
            // field, so the button and the option menu agree.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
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

    /**
     * Builds the body of a "listening to" line. With a title, album, artist and composer are
     * appended in that order inside parentheses, but only those present, and the URI follows when
     * the item is shareable. For example, title "Song", no album, artist "A", composer "C" and a
     * shareable uri "u" give "Song (A, C) u". Without a title the URI alone is used; a null item
     * gives an empty body.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String audioUri = item.url;
                if (audioUri != null && audioUri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String composer = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                if (hasAlbum || hasArtist || hasComposer) {
                    // Parentheses are added only when at least one of the three fields is
                    // non-empty, so a bare title stays "Song".
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasComposer) {
                            text += ", " + composer;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasComposer) {
                            text += ", " + composer;
                        }
                    } else if (hasComposer) {
                        text += composer;
                    }
                    text += ")";
                }
                // Runs only in the titled branch; an untitled item already shows its URI.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
        }
        // A non-empty body is wrapped in the listening_to format string; an empty one gives "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) { // -1 is returned from the Options menu list if the list is empty, so ignore it
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    // Setting a ringtone, notification or alarm sound is a chain: the
                    // write-settings grant first (on API 23+), then the storage permission, then
                    // setRingtone. Each step stores the pending type and index, so a later
                    // callback can resume the chain.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        // Shares the long-pressed item rather than the playing one; missing
                        // playlist or item shows an error toast and no chooser opens.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = listeningText(audioItem);
                                // Falls back to "listening to" plus the app name when the built
                                // text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, fallbackTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    // Only records the item and shows the progress dialog; onPrepareDialog for
                    // DIALOG_GETTING_TRACK_INFO picks the fetch strategy and starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Offers caching only for cacheable items that are not live streams. With the
                // cache service bound it is called directly; otherwise the DOWNLOAD intent starts
                // AudioCacheService with the same URI, and the AUTOPLAY extra here is true to
                // match the third download argument.
                case CONTEXT_MENU_ADD_TO_OFFLINE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent addToCacheIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                addToCacheIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                addToCacheIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(addToCacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous case but with AUTOPLAY and the third download argument
                // false.
                case CONTEXT_MENU_ADD_TO_OFFLINE_PLAYBACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent addToCacheIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                addToCacheIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                addToCacheIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                startService(addToCacheIntent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; unlike download and clear-cache there is no intent
                // fallback, so nothing happens when unbound.
                case CONTEXT_MENU_DELETE_FROM_OFFLINE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                    // Play and resume share playTrack, which restarts the service on this playlist
                    // at the chosen index.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_RESUME_TRACK:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE_TRACK:
                    // Acts only when the service is on this playlist and the chosen row is its
                    // current track, so pausing another row does nothing. Auto-advance is turned
                    // off before the command.
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_START_OVER:
                    // Needs a bound audio service. For the track the service is on, playback seeks
                    // to 0 and the stored cache position is reset too; for any other track only
                    // the stored position is reset, which requires the cache service. The list is
                    // redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CLEAR_CACHE:
                    // Deletes the item's cached data, using the bound service when available or a
                    // DELETE intent to AudioCacheService otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent clearCacheItemIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                clearCacheItemIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                startService(clearCacheItemIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by every known group, so the menu closes as handled even if nothing was
            // done.
            handled = true;
        } else {
            // Item id -1 is left to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the layout, so the view lookups below run after it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275440_activity_title);
        // The transport controls live in a ViewStub and are inflated here from music_controls.
        // With NO_ID the inflated view keeps the id from its own layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and looked up only when null; updatePlayPauseButtons uses
        // the same lazy lookup.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Setting up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        // recyclerView and layoutManager are non-null from here on, and later code such as
        // playTrack and the receivers uses recyclerView without checking it.
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppNameResolver.getAppNameResId(this);
        }
        boolean needInfo = false;
        // Restores the track-info dialog and toolbar state written by onSaveInstanceState; every
        // key must match the one used there, including the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted fetch or an open dialog both count as needing info, which shortens
            // the playlist load below.
            needInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the playlist manager is idle, the playlist source is decided now: an expandable
        // playlist is loaded asynchronously (with a max age of 0 instead of 24 hours if track info
        // must be restored), and any other playlist is built synchronously from resource arrays
        // and shown at once.
        if (!Audio275440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275440_track_types, R.array.Audio275440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(needInfo || showingTrackInfo ? 0 : 86400000); // 24 hours
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_ASSET;
                // withResources returns the expander, so the result is reassigned before the
                // remaining fields are set.
                playlistExpander = playlistExpander.withResources(this, R.array.Audio275440_track_files, R.array.Audio275440_track_titles, R.array.Audio275440_track_descriptions, R.array.Audio275440_track_types);
                playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                // Current persisted modes are baked into the new playlist so it starts in the same
                // shuffle and repeat state as the indicators.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent; a fresh
            // start only works out whether the refresh action is needed, while a restored start
            // keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275440_track_types, R.array.Audio275440_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion still running from before the recreation; the
            // PLAYLIST_EXPANDED broadcast stops it.
            if (Audio275440_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 uses the toolbar theme's colors until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per dialog id until removeDialog, so content that changes is filled in
        // onPrepareDialog rather than here.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        }
                );
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          showingTrackInfo = false;
                                      }
                                  }
                );
                dialog = dialogBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while the info task runs.
                ProgressDialog dialog3 = new ProgressDialog(this);
                dialog = dialog3;
                dialog3.setMessage(getString(R.string.getting_track_info));
                dialog3.setIndeterminate(true);
                dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the running task, forgets the item and removes the
                        // dialog, so the next request builds a fresh one; with no task running,
                        // cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else { // refresh should no longer be an action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Any running info task is cancelled and the fields that pointed at it and at the service
        // are cleared.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the manager replaces the playlist, so
                // refreshList can scroll back to it.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.share: {
                // Prefers the service's now-playing text when the service is prepared, skipping
                // the no_track placeholder, and appends the URI of the service's current item when
                // shareable. Otherwise the text comes from the playlist's current item, and an
                // empty result falls back to the app name.
                String shareText = "";
                String nowPlaying = null;
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = listeningText(item2);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, fallbackTitleRes));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_all: {
                // Repeat choices need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.goto_current_track: {
                // Always shows the no_current_track toast and reports handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View topHr = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    topHr = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    topHr = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    topHr = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    topHr = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the new description has been laid out;
                                // an immediate scrollTo could be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                );
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topHr != null) {
                            topHr.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts the fetch for trackInfoItem. A live stream uses HtmlFetchTask unless its URI
            // equals lastBadHtml, in which case an empty result is shown at once; an asset uses
            // AssetInfoTask on an opened file descriptor; anything else uses UrlInfoTask
            // with the URI string. Each result ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied to a final local so the callbacks keep the item even after showTrackInfo
                // clears the field.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    final String uriString = audioItem.url;
                    if (audioItem.source.isLive()) {
                        if (isNewHtml(uriString)) {
                            trackInfoItem = audioItem;
                            final HtmlFetchTask infoTask = new HtmlFetchTask(new Audio275440$16(this, audioItem));
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{uriString});
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoCallback resultHandler = new Audio275440$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultHandler);
                            trackInfoTask = task;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                                // leaves "a.mp3".
                                String assetUriString = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUriString)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio275440$18(this, audioItem));
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(resultHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{uriString});
                        }
                    }
                } else {
                    // No item is waiting, for example after a cancel, so the progress dialog is
                    // removed in a posted runnable, after the framework has finished preparing it.
                    if (handler != null) {
                        handler.post(new Audio275440$19(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as OFF so an unexpected mode still checks a valid item.
                int id = R.id.repeat_mode_off;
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
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_EXTERNAL_STORAGE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_ACCESS_EXTERNAL_STORAGE_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_ACCESS_EXTERNAL_STORAGE_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared whatever the outcome, including request codes passed to
        // the superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio275440_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Raised before bindService so a repeated onStart before onServiceConnected does not
            // bind a second time.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            // The player type 0 matches the value the play command sends.
            bindIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Covers playback state, now-playing text, position, track change and error broadcasts
            // from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand requests; the receiver swaps
            // in new playlists from them.
            IntentFilter intentFilter = new IntentFilter("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist on every stop unless the manager is already saving or
        // expanding, so two writes do not overlap.
        if (playlistExpandable && !Audio275440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding here balances the bind in onStart; the audioService field itself is kept
            // until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateSeekBar look them up again; a null
        // titleView also makes it rewrite the now-playing text.
        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int asphalt, int titleColor) {
        if (asphalt != -1) {
            toolbarColor = asphalt;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(CONTEXT_MENU_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                menu.add(CONTEXT_MENU_PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(CONTEXT_MENU_START_OVER, index, 0, R.string.audio_context_menu_restart);
            }
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                menu.add(CONTEXT_MENU_ADD_TO_OFFLINE, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_ADD_TO_OFFLINE_PLAYBACK, index, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_RESUME_TRACK, index, 0, R.string.audio_context_menu_play_download);
                if (cacheService != null) {
                    menu.add(CONTEXT_MENU_DELETE_FROM_OFFLINE, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(CONTEXT_MENU_CLEAR_CACHE, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be an exact constant name; a missing or
                    // unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows the title and pause button and resets the bar and
                            // time to zero, while stopping the blink so the time stays visible.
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
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the current time.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // seekBar may have been cleared by onStop, so it is looked up again
                            // before resetting.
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
                            // Clears the title when the service stops, unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only move the bar and the time label; nothing is sent back
                    // to the service.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the service reports Stopped and the title
                    // shows something else, the title is blanked instead, matching the Stopped
                    // case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a null message leaves it unchanged.
                    String message = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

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
     * Reacts to playlist manager results. On load or expand, whether to hand the new playlist to
     * the service is decided before the field is replaced, because the check compares the
     * service's playlist with the old one. The persisted modes are copied onto the new playlist,
     * which is then synced with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275440_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time if the service is paused on this playlist, since
                    // a new playlist does not trigger a fresh state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build one from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275440_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the load case there is no save here, because expandPlaylist already
                    // asked the manager to save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no new playlist came back.
                stopRefreshAnimation();
            } else if ("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrimex.lagu.pop.Audio275440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws on an
                // unknown status name.
                String playlistStatusName = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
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

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads "Audio275440_playlist.json" with the given max age and answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.LOAD", null, this, Audio275440_PlaylistManager.class);
        loadIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275440_playlist.json");
        loadIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // May run from a task callback, so the task fields are cleared at once and all view and
        // dialog work is posted to the main-thread handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // The empty result is recognised by reference, so a result equal in
                            // content but created elsewhere still goes down the metadata branch.
                            if (result != null && result != TrackResult.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                if (result.getSongTitle().length() > 0) {
                                    // A song title is placed under the item title after a blank
                                    // line, so "Radio" and "Song" give "Radio", a blank line, then
                                    // "Song".
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Builds the status block: online when status is non-zero and
                                // offline when 0, followed by listener counts and bitrate, one per
                                // line.
                                trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always cleared, so those sections stay
                            // hidden in onPrepareDialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // The flag is raised before showDialog so onPrepareDialog fills in the
                            // content.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.url);
                        }
                    }
            );
        }
    }

    // Carries the service's current track and play state over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service. If the service has no playlist the new one is handed
        // over directly. A different playlist leaves the service untouched; the same playlist with
        // a changed object gets the service's current track located in the new list, and then the
        // playback state is carried over. Callers assign the field before calling, so the identity
        // check compares the old and new playlists.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioPlaylist = audioService.getPlaylist();
            if (oldAudioPlaylist != null) {
                Playlist.reset();
                if (!oldAudioPlaylist.isEqualTo(playlist)) {
                    if (!oldAudioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldPosition = oldAudioPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist by item, then by
                    // URI; for example, a track at old index 4 found at new index 6 makes 6
                    // current.
                    if (oldPosition == -1 || !AudioItem.isSameTrack(oldAudioPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldPosition = newPlaylist.indexOf(item);
                            if (oldPosition == -1) {
                                oldPosition = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            oldPosition = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(oldPosition)) {
                        newPlaylist.setCurrentIndex(oldPosition);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it. The service's copy gets the same mode
     * but is reshuffled only when its order now differs from the local one, so a playlist object
     * shared by both is not shuffled twice. The mode is then persisted under PLAYLIST_MODE with a
     * synchronous commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the indicator taps show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on only tints the icon with the accent color, while sequential and any other
        // mode restore the plain icon with the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences decide, defaulting to SEQUENTIAL when no value is stored; valueOf throws if
        // the stored text is not a mode name. The playlist, the service and the SEQUENTIAL default
        // are consulted only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
        // accent color; OFF and any other mode use the plain icon in the inactive color.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * it under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode, defaulting to OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastMessage != null) {
                toastMessage.setText(message);
                toastMessage.show();
            }
        }
    }

    /**
     * The accent color comes from the swatch, or from the toolbar theme when -1 is passed; with no
     * toolbar theme it stays unchanged. The inactive color is derived from the theme and accent,
     * or equals the accent without a theme. Transport controls and time labels take the accent,
     * and the shuffle and repeat indicators take the inactive color.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // -1 selects the toolbar theme's own color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to inactive here; the update methods tint them again when
        // shuffle or repeat is on.
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Reconciles cache records with the files on disk and the service's playback, then reports
     * through a Boolean whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Dereferenced throughout doInBackground without a null check, so it must be set before
         * execute.
         */
        Audio275440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once, so the loop sees a consistent snapshot.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean allowPlaybackCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist an empty item stands in as current track, so
                    // matches fails for every row.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    modified = false;
                    // The cancel flag is tested on every iteration, so onStop's cancel ends the
                    // loop promptly.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry counts as cached only when caching is allowed and the
                                // file exists at the path the cache service reports.
                                boolean isCached = allowCaching && activity.cacheService != null &&
                                                   uri != null && uri.length() > 0 &&
                                                   new File(activity.cacheService.getFilePath(uri)).exists();
                                if (cacheItem.saved && !isCached) { // reset if requested, but not cached
                                    activity.cacheService.setSaved(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when playback caching is
                                // allowed and the item is cacheable and not live.
                                if (allowPlaybackCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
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
                    // Without a service only stale requested flags are cleared.
                    int playlistSize = playlist.size();
                    modified = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved) {
                                boolean isCached = allowCaching && activity.cacheService != null &&
                                                   uri != null && uri.length() > 0 &&
                                                   new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!isCached) { // reset if requested, but not cached
                                    activity.cacheService.setSaved(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // With no cache service bound, or no playlist, nothing is checked and the result
                // is false.
                if (playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task or an unchanged result skips the redraw.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A non-null URI differing from lastBadHtml is new; null never is. With lastBadHtml null,
        // any non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only when playing and the service
        // is on this playlist.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The label is looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // Moves the local cursor first, then takes the item from the adapter at the same index; a
        // null item or no service means nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The adapter is assumed to be a PlaylistAdapter or null; refreshList is the only place
        // that sets it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist with auto-advance off before the play command carries
            // the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;   // forces update to now playing text
            // If not yet bound, the play intent doubles as the bind intent; otherwise the bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
     * Stores the service, then reconciles playlists. An empty service playlist receives this one;
     * the same playlist makes the activity and the adapter adopt the service's object so both
     * share one cursor and state; a different playlist is left playing. A pending refresh then
     * starts track 0, and both indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Blinking resumes at once for a service paused on this playlist, or on one not loaded yet,
            // before binding.
            if ((playlist == null || isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) { // just update the current playlist
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected right after the reference arrives, so later cache calls
            // act on this activity's file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILE_NAME);
            // The cache states are brought in step with playback once the service is there.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275440.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A lost cache connection also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    private void requestStoragePermission(int requestType, int itemIndex) {
        // Stored first because the rationale dialog and the permission callback run later and read
        // these fields.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        // Three outcomes follow: a rationale dialog, a direct permission request, or, when the
        // permission is already granted, the ringtone action at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu action, so
                                        // onRequestPermissionsResult maps it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio275440.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // permission has been granted
            switch (requestType) {
                // Already granted: the action runs now and the pending fields are cleared, since
                // no callback will follow.
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so it always counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        // Stores the pending action and offers to open the system write-settings screen, and
        // onActivityResult resumes the chain when the user returns.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The literal must equal the app's package name for the settings
                                // screen to target this app.
                                intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Shows a message dialog whose buttons share one click listener
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setRingtone(int index, int type) {
        // Checks in order: mounted storage, a playlist, a valid index with an item, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast, and only a fully
        // valid request starts SetRingtoneService with the item, folder and type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set because there is no fixed file.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws, so callers
        // must pass one of them.
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist. The expander here skips withResources and carries
        // only settings; the track resource ids travel in the intent instead. SAVE_AFTER_EXPANDING
        // makes the manager write the JSON file too, and the spinner runs until an EXPANDED or
        // ERROR_EXPANDING broadcast stops it.
        Intent expandPlaylistIntent = new Intent("com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275440_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_ASSET;
        playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The seed playlist is handed over through a static setter before the intent is sent, so
        // the manager has it when the intent runs.
        Audio275440_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandPlaylistIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275440_track_files);
        expandPlaylistIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275440_track_titles);
        expandPlaylistIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275440_track_descriptions);
        expandPlaylistIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275440_track_types);
        expandPlaylistIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275440_playlist.json");
        expandPlaylistIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved listIndex (0 by default). A pending refresh starts track 0 when the service is
        // stopped, or paused on another playlist, and the flag is cleared either way.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio275440));
            } else {
                PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void savePlaylist() {
        // The current playlist is handed to the manager through the static setter before the save
        // intent, and the result arrives as a PLAYLIST_SAVED broadcast.
        Intent saveIntent = new Intent("com.galrimex.lagu.pop.Audio275440.PlaylistManager.action.SAVE", null, this, Audio275440_PlaylistManager.class);
        saveIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275440_playlist.json");
        Audio275440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startRefreshAnimation() {
        // With the menu item present the animation starts at once and the flag is cleared;
        // otherwise the flag makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred start is cancelled as well.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Each tick flips the current-time label between visible and invisible while paused; every
     * stop path forces it back to VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
    /**
     * Reposts itself every second while the service is playing; the chain ends once playback stops
     * or the service or seek bar is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list),
     * plus the playlist's play state and current index, with a synchronous commit.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call. It is enabled only while the service is
        // on this playlist; the max and the total time come from the service's duration once
        // prepared, and a one-second progress chain starts while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int seekMax = audioService.getDuration();
                    seekBar.setMax(seekMax);
                    // A null titleView, set by playTrack and onStop, makes this call rewrite the
                    // now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationString = TimeFormatter.format(duration);
                        setTotalTimeText(durationString);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on, so programmatic setProgress calls from
                        // broadcasts and the updater are not sent back to the service as seeks;
                        // the service is told only while it is on this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The play/pause buttons are synced to the service's actual state at the end of
                // every enabled update.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}
