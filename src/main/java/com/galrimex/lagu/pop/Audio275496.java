/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by the Audio275496_PlaylistManager
 * service, which answers with broadcasts that PlaylistManagerReceiver turns into a new list, then
 * syncPlaylists reconciles it with the list the player service holds. Player broadcasts and a
 * once-a-second poller keep the seek bar, times, title and play/pause buttons in step, but only
 * while the service is playing this screen's list. Shuffle and repeat modes live in shared
 * preferences and are applied to both lists. A per-track context menu sets ringtones after a
 * write-settings and storage permission chain, shares, shows track info fetched by background
 * tasks, and manages cached downloads. Bindings and receivers are set up in onStart and torn down
 * in onStop.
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
 * Registers itself as the adapter's track-click and context-menu listener and as the click
 * listener of every transport button, so all user input on the list and the control bar arrives at
 * the methods below.
 */
public class Audio275496 extends AndromoActivity
        implements
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {
    
    /**
     * The three sound-type codes do two jobs: they are the request codes passed to
     * requestPermissions, and they are the type tags kept in pendingPermissionType that
     * saveTrackWithPermission and onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone save once the user returns.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog's preparation is what starts a track info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * 0xFFFFFFFF marks "not yet set"; onCreate replaces it with AppNameResolver.getAppNameResId,
     * and the value is later handed to AppNameResolver.getAppName to build the fallback share
     * text.
     */
    int defaultColor = 0xFFFFFFFF;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation then. Kept across recreation in the saved state.
     */
    private boolean startProgressPending = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshRequested = false;
    
    private boolean retainingInstance = false;
    private String statusText;

    /**
     * Together these remember which sound type and track a ringtone request is for while the user
     * passes through dialogs, the settings screen and the permission prompt; -1 in either means
     * nothing is pending, and every outcome path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Activity-side playlist; it may be swapped for the service's own instance in playerConnection
     * or for the manager's result in PlaylistManagerReceiver, so code must not hold on to an old
     * reference.
     */
    private Playlist playlist = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // True if the first track should be played once the playlist is ready
    private boolean pendingRefresh = false;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and reused so quick mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    
    /**
     * True when the list comes through the playlist manager service rather than straight from
     * resources; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable = false;
    /**
     * These views are looked up lazily and cached; onStop clears titleView and seekBar, and
     * playTrack clears titleView so that updateSeekBar fetches a fresh title.
     */
    private SeekBar seekBar = null;
    private TextView titleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private AudioCache cacheSession = null;
    /**
     * accentColor tints active controls and dimmedColor the inactive shuffle and repeat
     * indicators; both are recomputed by applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimmedColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between connection and disconnection or onStop; serviceBindRequested
     * stops onStart binding twice and tells onStop that both connections must be unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in playerConnection; null until the connection arrives and again after
     * onDestroy, so callers check it first.
     */
    private AudioService audioService;
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Set in cacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with an intent, except cancel, which needs the bound service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the context menu; they decide both which entries onCreateTrackMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and onPrepareDialog use it to move dialog work off task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so there is at most one registration per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick flips the elapsed-time view between shown and hidden so it blinks while playback
     * is paused. blinkOn starts false, so the first tick hides the view; whoever stops the blinker
     * forces the view visible again, as the Preparing, Playing and Stopped cases and onStop do.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        private boolean blinkOn = false;
        public void run() {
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
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Created when the cache service connects and cancelled in onStop so it does not outlive the
     * binding.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Track info dialog state. The strings hold what the dialog shows so onSaveInstanceState can
     * carry it through recreation; pendingItem is the item whose info is being fetched and
     * trackInfoTask the task doing it.
     */
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live item's URL to decide whether its page must be fetched
     * again; volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastHtml;

    /**
     * Found in onCreateOptionsMenu when refreshRequested; while null, startRefreshAnimation only
     * records the request.
     */
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": the literal is lowercased and the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch was produced, so the control bar background is left as it is;
     * the text color still goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Returns true only when the service is bound and its playlist is the same list as this
     * screen's per isSamePlaylist. Most UI updates are gated on it, so playback of another list
     * never drives these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The flag is ANDed with isPlayingCurrentPlaylist, so while another list plays the play button
     * shows; exactly one of play and pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Also stores the text in statusText, which is saved with the instance and compared against
     * the "no track" string when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }
    
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service, resets its start index and sends the play
                // action with the list's current index, or 0 when there is no list, so playback
                // begins at the highlighted track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service changes track; otherwise only
                // the local current index moves and the list redraws, so the next play starts from
                // the new position.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                // Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE, and anything else goes
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that names
                // the new mode.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // With write-settings access the flow goes straight to the storage permission
                    // step; without it the user is asked to open the settings screen, and
                    // onActivityResult resumes the save. The inner break skips the request.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                            break;
                        }
                        requestWriteSettings(RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                            break;
                        }
                        requestWriteSettings(NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(ALARM_PERMISSIONS_REQUEST, trackIndex);
                            break;
                        }
                        requestWriteSettings(ALARM_PERMISSIONS_REQUEST, trackIndex);
                    }
                    break;
                case 4:
                    // For a titled item, say "Song (Artist)" with its URL hidden, the share text
                    // is the listening-to string around that; an item with neither title nor URL
                    // gets the listening-to string around the app name.
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, defaultColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Only records the item; the fetch itself starts when the progress dialog is
                    // prepared in onPrepareDialog.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Non-live downloadable items only. Bound, the cache service is called
                    // directly; unbound, a DOWNLOAD intent carries AUTOPLAY true, and a cache
                    // broadcast with AUTOPLAY true makes AudioCacheServiceReceiver play the track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Same as download-and-play but with AUTOPLAY false, so the finished download
                    // is not played.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the track at once.
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the track the service is currently playing from
                    // this list, matching the condition under which onCreateTrackMenu offers them.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: for the service's current track it seeks to 0 and zeroes the cached
                    // progress; for any other track it only zeroes the cached progress, which
                    // needs the bound cache service. The list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when unbound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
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
     * Builds the share line, for example "Title (Artist, Album, Year) url". Only the parts that
     * are present go in the brackets, and the brackets are left out when none are. The URL is
     * appended only when showsUrl is true. With no title the text is just the URL, or empty
     * when that is missing too. A non-empty result is wrapped in the listening-to string.
     */
    private String buildShareText(AudioItem item) {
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
                    // Only present parts go in the brackets, joined by ", ". Example: title
                    // "Song", no artist, album "Best", year "1999" takes the hasAlbum branch and
                    // gives "Song (Best, 1999)".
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
     * Receives the playlist manager's results; it is registered only between onStart and onStop,
     * so results broadcast while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Worked out before the playlist field is replaced: true when the service has no list
            // or holds the list this screen had, so the service is handed the new copy below.
            boolean restartIfPlaying = false;
            if ("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist finished loading
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist))
                        restartIfPlaying = true;
                }

                // The saved user modes override whatever modes the loaded list carries.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its result through a static getter; a null result leaves the
                // current list untouched.
                Playlist list = Audio275496_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Make the service playlist match this activity playlist
                    syncPlaylists(playlist);

                    refreshList();

                    updateModeIcons();

                    // Writes the freshly loaded list back out through the manager.
                    savePlaylist();
                    
                    if (restartIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateSeekBar();
                    
                    // If playback of this list is paused, the elapsed time starts blinking again
                    // after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expand it instead
                expandPlaylist();
            } else if ("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist finished expanding
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist))
                        restartIfPlaying = true;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio275496_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Make the service playlist match this activity playlist
                    syncPlaylists(playlist);

                    refreshList();

                    updateModeIcons();

                    if (restartIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh animation even when no list came back.
                stopRefreshAnimation();
            } else if ("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist finished saving
            } else if ("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra(
                        "com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have; only ERROR_EXPANDING triggers a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Couldn't expand the playlist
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
     * Recognises both outcome actions of the ringtone service but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set
            } else if ("com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone was not set
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action)) {
                    // The player's state changed
                    String stateStr = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws NullPointerException on a missing state extra, so the
                    // service must always include it.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {

                        // A new track is being prepared: show its title, the pause button, a
                        // steady time view, and reset the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;

                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title after a stop, except when it already shows the "no
                            // track" placeholder, which stays.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track play state, so the whole list redraws after any state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service reported the playback position
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar sets from the service's duration.
                        int pos = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The player updated the "now playing" text
                    String track = intent.getStringExtra(
                            "com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" placeholder; text that arrives after a
                    // stop while a real title was showing is replaced by an empty title, so a
                    // stale title does not come back.
                    if (track == null || track.length() == 0) {
                        track = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }

                    setTrackTitle(track);
                } else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action)) {
                    // The player moved to another track
                } else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action)) {
                    // The player reported an error
                    final String message = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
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
                // indexOfUrl gives a negative index when the downloaded URL is not in this list,
                // and then nothing plays.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275496_activity_title);

        // NO_ID keeps the id the inflated layout root has instead of replacing it with one from
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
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

        // The recycler view must exist in audio_main; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the "not yet set" value on the first creation.
        if (defaultColor == 0xFFFFFFFF) defaultColor = AppNameResolver.getAppNameResId(this);

        // Restores the track info dialog contents, the status text and the menu flags saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshRequested = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable list is loaded from its saved file: the maximum
        // age is 0 while track info is shown or being fetched, otherwise 86400000 ms, which is 24
        // hours. A list that cannot expand is built at once from the resource arrays.
        if (!Audio275496_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275496_track_types,
                    R.array.Audio275496_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded, so load the saved copy
                refreshRequested = true;
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 86400000L);
            } else {
                // The playlist can't be expanded, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio275496/playlist_755048_495624_275496";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio275496_track_files,
                        R.array.Audio275496_track_titles,
                        R.array.Audio275496_track_descriptions,
                        R.array.Audio275496_track_types);
                resources.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // The playlist is loading or expanding
            if (savedInstanceState == null)
                playlistExpandable = refreshRequested = Playlist.isExpandable(this,
                        R.array.Audio275496_track_types,
                        R.array.Audio275496_track_files);
            if (Audio275496_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        applyThemeColors(-1);
    }
    
    /**
     * -1 means take the accent color from the toolbar_theme attribute, keeping the old value if
     * there is none. The dimmed color is derived from the accent and equals it without a theme.
     * Shuffle and repeat start dimmed; their icons are retinted per mode later.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = color;
        }

        dimmedColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView itemView = (TextView) findViewById(R.id.track_title);
        if (itemView != null) {
            itemView.setTextColor(accentColor);
        }
        itemView = (TextView) findViewById(R.id.time_current);
        if (itemView != null) {
            itemView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        itemView = (TextView) findViewById(R.id.time_total);
        if (itemView != null) {
            itemView.setTextColor(accentColor);
        }
    }

    /**
     * Publishes the playlist to the manager before starting the SAVE action, which carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.SAVE", null, this,
                Audio275496_PlaylistManager.class);
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
                "Audio275496_playlist.json");
        Audio275496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    /**
     * Asks the manager to load the saved list no older than the given age; the answer comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long ageMillisecs) {
        Intent serviceIntent = new Intent("com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.LOAD", null, this,
                Audio275496_PlaylistManager.class);
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
                "Audio275496_playlist.json");
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with a playlist built from a bare expander with this list's key and the
     * current modes, passes the resource array ids to expand from, asks for a save afterwards, and
     * shows the refresh animation until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.galrimex.lagu.pop.Audio275496.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio275496_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio275496/playlist_755048_495624_275496";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio275496_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275496_track_files);
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275496_track_titles);
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275496_track_descriptions);
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275496_track_types);
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME",
                "Audio275496_playlist.json");
        serviceIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Gives the new list to the service while keeping its current track. The comparisons use the
     * playlist field, which callers set to newPlaylist just before. If the service holds a
     * different, non-equal playlist, it keeps it and nothing is handed over. With no service list,
     * the new one is simply set.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows of the new list show the player's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. The scroll position saved by saveListPosition is then restored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio275496));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(pos);
            }

            // Start the service playlist if we had to wait for the activity playlist to refresh
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts from track 0 only when the service is stopped, or is paused on
                // another list.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL when none is stored; valueOf throws on a
     * stored name the enum lacks. The fallback chain below runs only if the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme as getShuffleMode with REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Group ids here are the action codes onContextItemSelected switches on, and the item id is
     * the track index. An invalid index leaves the menu empty. Ringtone needs telephony; pause and
     * stop appear only for the service's current track of this list, and cache entries only for
     * non-live downloadable items.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null)
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_download);
                if (audioCacheService != null)
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing telephony manager counts as having telephony; a phone type of PHONE_TYPE_NONE
     * means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * used by the callers here.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Second step of a ringtone save. Without storage permission it either shows a rationale
     * dialog or asks at once, using the type as request code, and the answer lands in
     * onRequestPermissionsResult. With permission it maps the type to a RingtoneManager type,
     * starts the save and clears the pending request.
     */
    private void saveTrackWithPermission(final int type, final int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio275496.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case ALARM_PERMISSIONS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST: 
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_PERMISSIONS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * The same listener serves both buttons; it tells them apart by the which argument.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Opens the system write-settings screen for this package when the user agrees; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        String message = getString(R.string.write_settings_permission_request);
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * Checks in order: storage mounted, playlist present, valid index, item not a live stream, and
     * telephony when the type is ringtone. Each failure shows its own toast. When called with
     * pendingTrackIndex still -1, the index check fails and the "could not get item" toast shows.
     */
    private void startSetRingtone(int trackIndex, int type) {
        boolean externalStorageAvailable;
        String state = Environment.getExternalStorageState();
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * May be called from a task callback, so the task and pending item are cleared first and the
     * dialog work is posted to the handler. The progress dialog is removed and the info dialog
     * shown. Artist, album and year are blank, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String sep = System.getProperty("line.separator");
                    // A real result puts its song title after the item title, separated by a blank
                    // line, and fills the statistics block; a nonzero stream status reads as
                    // online.
                    if (result != null && result != TrackResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcast = new StringBuilder();
                        trackInfoShoutcast = shoutcast
                                .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastHtml; a null URL always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Moves the current index, then takes the item from the adapter; without an item or a bound
     * service nothing plays. titleView is cleared so updateSeekBar reads the new title, and the
     * service is bound again if it is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Both close paths of the info dialog clear showingTrackInfo so it is not shown again after
     * recreation. Cancelling the progress dialog cancels the running task and removes the dialog,
     * so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                if (bindTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the restored scroll offset is applied after the dialog's views
                        // have been laid out.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live items fetch their page only when the URL differs from lastHtml, else show an
            // empty result. Other items read tags from a bundled asset or from the URL. An asset
            // path is folder/url, or just url when the folder is null or empty.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio275496$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio275496$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio275496$18(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio275496$19(this));
            }
        }
    }

    // Shows the heading, line and text of a track info row when it has a value, else hides them
    private boolean bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * The share entry shows as a toolbar icon when enabled and is removed otherwise. The refresh
     * entry stays only when refreshRequested, and a refresh animation requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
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
        if (refreshRequested) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries do nothing without a playlist and then fall through to super. Shuffle entries
     * apply the mode but still report not handled, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share prefers the service's track: the listening-to string around its title
                // unless that is the "no track" placeholder, then the URL if the item shows it.
                // With no service track, the playlist's current item is formatted by
                // buildShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio275496_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio275496.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio275496_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        titleView = null;
        seekBar = null;
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View view;
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshRequested);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void saveListPosition() {
        // Save the first fully visible item and the playlist state
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is -1, stored as 0.
            if (pos == -1) pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Takes the service from the binder's weak reference. If the service already holds this same
     * list, the activity adopts the service's instance so both share one object; if the service
     * has no list, it is handed this one. Paused playback of this list, or of any list when this
     * screen has none, starts the blinker.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if ((playlist == null || isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same playlist as this activity's
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so use the one from the activity
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIcons();
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at this screen's cache file, then starts a background pass that
        // brings cache states in step with the files and the player.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("Audio275496_cache.dat");
            // The cache states are brought in step with playback once the service is there.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio275496.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Polls the service once a second while it plays; when playback is not running the loop ends
     * by not re-posting. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Re-fetches the seek bar each time. It is enabled only while the service plays this list; its
     * maximum is the track duration, and dragging seeks only while this list is playing, though
     * the time label follows the drag either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) setTrackTitle(audioService.getTrackTitle());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sequential mode shows the shuffle icon dimmed; shuffle mode keeps the current drawable and
     * tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local list, then the service's list only when hasSameOrder says it differs from
     * the local one, or when there is no local list. The mode is stored for getShuffleMode. Menu
     * callers pass a null message, so only button taps show a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }
            }

            if (shuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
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
     * Repeat-one uses its own icon in the accent color; all-tracks uses the plain icon in accent,
     * and off or any other mode the plain icon dimmed. The last filter set wins.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Expands the refresh item's action view to show progress; without the item, the request is
     * kept until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // Started once the menu item exists
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Walks the playlist on a worker thread, clearing saved flags of cached files that are gone,
     * starting queued downloads and syncing per-track play states with the player; onPostExecute
     * redraws the list on the main thread when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio275496 activity;

        protected final void onCancelled() {}

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // When caching is off, stillExists stays false below, so every item marked saved
                // is unmarked without checking the disk.
                boolean deleteMissing = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different list the service item is the empty item, so no row matches
                    // it and none is marked as playing.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean stillExists = false;
                                    // Check if the file actually exists
                                    if (deleteMissing && activity.audioCacheService != null
                                            && url != null && url.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(url);
                                        File file = new File(fileName);
                                        stillExists = file.exists();
                                    }
                                    if (!stillExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued non-live downloadable items are
                                // started.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued items that haven't started
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track goes back to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!sameList || !isServiceItem) {
                                            activity.audioCacheService.setStatus(url,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track takes STREAMING or PLAYING while
                            // playing, depending on whether the service streams, and PAUSED while
                            // paused.
                            if (sameList && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only clear the saved flag of items whose files are missing
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean stillExists = false;
                                    // Check if the file actually exists
                                    if (deleteMissing && activity.audioCacheService != null
                                            && url != null && url.length() > 0) {
                                        String fileName =
                                                activity.audioCacheService.getFilePath(url);
                                        File file = new File(fileName);
                                        stillExists = file.exists();
                                    }
                                    if (!stillExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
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
            return new Boolean(changed);
        }

        /**
         * A cancelled pass makes no change to the list; otherwise the adapter redraws only when
         * the pass changed a state.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
