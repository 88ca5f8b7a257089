/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through
 * AudioService, which it both starts with action intents and binds to for direct calls. The
 * playlist is either built at once from resource arrays or obtained from
 * Audio274950_PlaylistManager. That service loads it from a JSON file or expands it, then
 * broadcasts the result to PlaylistManagerReceiver, which swaps the playlist field and hands it to
 * the player. onStart binds the player and cache services and registers four receivers; onStop
 * undoes all of it, and the connection callbacks fill audioService and cacheService. Per-track
 * context menu items encode the action in the group id and the track index in the item id.
 * Ringtone-style requests pass through a write-settings step and a storage-permission step,
 * carried across them in pendingRingtoneType and pendingRingtoneAction.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Activity Audio274950 implementation definition.

public class Audio274950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    // Constants defined for this class.
    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Each key pairs a value written in onSaveInstanceState with its read in onCreate, so renaming
     * one side drops that state after rotation, because the Bundle getters then return false, null
     * or 0.
     */
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TAG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TAG_LAST_BAD7_HTML = "LastBad7Html";
    private static final String TAG_STATUS_TEXT = "StatusText";

    /**
     * -1 means not resolved yet; onCreate fills it from AppNameResolver, and the share handlers
     * use it to choose the app name for the fallback "listening to" text.
     */
    int playerType = -1;

    // Operations
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These values serve both as permission request codes and as pendingRingtoneType.
     * ensureStoragePermission passes the type straight to requestPermissions, so
     * onRequestPermissionsResult gets the same number back and switches on it to pick the
     * RingtoneManager type.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Distinct from the 1 to 3 permission codes, so onActivityResult can tell the return from the
     * system write-settings screen apart from any other result.
     */
    private static final int MODIFY_SETTINGS_REQUEST = 50;

    // Dialog IDs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog, which all switch on these two values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether up-navigation has a parent.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the last text put in the track title label by setTrackTitle. It is saved with the
     * instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;

    // Internal instances.
    private int toolbarColor;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null until the first bind
     * completes; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBindRequested is set before bindService returns, so onStop unbinds a bind still pending
     * as well as one already connected.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop, so its
     * background loop stops at the next isCancelled check.
     */
    private CacheStateTask cacheTask;
    /**
     * Inflated by onCreateDialog for the info dialog, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the dialog's scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while track info is being fetched; it is saved as a parcelable, and onCreate treats
     * a restored value as "still getting track info".
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a read on any thread sees the latest write; isNewHtml compares urls
     * against it, and it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays need expanding; it chooses between loading or expanding and
     * building at once, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList to run starts track 0 and then
     * clears it, so that start happens once.
     */
    private boolean needsRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu exists; onCreateOptionsMenu replays it
     * once refreshMenuItem is known.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across rotation so
     * the menu looks the same afterwards.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own instance when both describe
     * the same list, so later index and order changes reach the player too.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 in both fields means no request is pending. The pair carries one set-as-sound request
     * across the rationale dialog, the system permission prompt and the write-settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneAction = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so repeated shuffle or repeat taps replace the message on screen
     * instead of queueing another toast each time.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyToolbarColors derives the real accent and inactive icon colors from
     * the theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;

    /**
     * bindRequested is set before bindService, so onStart does not bind twice while a connection
     * is pending, and onStop unbinds either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All four start true; each one gates both the context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Animation helpers and fields.
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Runs when the player service binds. It picks up the service instance, syncs the seek bar and
     * blink, and reconciles the service's playlist with the activity's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service must return a ServiceBinder; its serviceRef.get() yields the service
            // instance, and a binder of any other type makes this cast throw.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first so the controls show the service's current track and
            // position before the playlists are reconciled below.
            updateSeekBar();
            // The time label blinks while paused, either when no playlist is loaded yet or when
            // the service is playing this activity's list.
            if((playlist == null || isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();
            if(playlist != null && audioService != null)
            {
                // Three cases: an empty service list gets ours; a service list for the same
                // playlist is adopted so both sides share one object; a different list is left
                // alone, so playback from another screen goes on.
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList == null || serviceList.size() == 0)
                {
                    // The service has no playlist yet: hand it ours without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(serviceList))
                {
                    // After this assignment the activity and the service hold the same Playlist
                    // object, so current index and shuffle order set here are what the service
                    // plays.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // A deferred "start from the top" request; it is cleared right after playTrackAt
                // so a reconnect does not restart playback.
                if(needsRefresh)
                {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Indicators read the saved shuffle and repeat preferences, so they are right even
            // when the service list was left untouched.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference, and the calls made later
            // still guard on it being non-null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is told which data file to use before the task starts, because
            // CacheStateTask queries it right away on a background thread.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("Audio274950_cache.dat");
            // The activity reference is set before execute, because doInBackground reads playlist,
            // cacheService and audioService through it.
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio274950.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping audioCache here is the only change besides the flag; cacheService keeps its
            // reference.
            cacheBound = false;
            audioCache = null;
        }
    };

    // Toggles the current time label to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current flag and then flips it: with blinkOn false the label
            // goes INVISIBLE and the flag becomes true, and the next tick makes it VISIBLE again.
            if(currentTimeView != null)
            {
                if(blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The label is forced visible at stop so it stays shown rather than as the last tick left
     * it.
     */
    private void stopBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * seekBar is looked up again when null, because onStop clears it so no view from the stopped
     * activity stays referenced.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "2001", no album
     * and no URL gives "Song (A, 2001)" inside the listening_to string. With no title only the URL
     * is used, and with neither the result is empty.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Example: title "T", no artist, album "B" and year "1999" take the album
                    // branch and give "T (B, 1999)"; only a year gives "T (1999)".
                    String detailsText = title + " (";
                    if (hasArtist)
                    {
                        detailsText += artist;
                        if (hasAlbum)
                            detailsText += ", " + album;
                        if (hasYear)
                            detailsText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        detailsText += album;
                        if (hasYear)
                            detailsText += ", " + year;
                    }
                    else if (hasYear)
                        detailsText += year;
                    detailsText += ")";
                    title = detailsText;
                }
                // When the item says to show its url, the url follows after one space, e.g. "T (A)
                // http-url".
                if (item.showsUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
                text = title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }

        // An empty label stays empty instead of producing a bare "listening to" sentence; the
        // callers then substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Ends in setItemAsSound either at once, when storage writing is granted, or later through
     * onRequestPermissionsResult. The request is kept in the pending fields in case the system
     * prompt is needed.
     */
    private void ensureStoragePermission(int ringtoneType, int ringtoneAction)
    {
        // Save the request parameters in case we got here via the settings permission dialog.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneAction = ringtoneAction;

        // Checks WRITE_EXTERNAL_STORAGE because SetRingtoneService is handed a file to store under
        // external storage, as setItemAsSound requires a mounted volume.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // File writing permission has not been granted.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation as to why we need the permission, then make the request.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                        // showConfirmDialog attaches this one listener to both buttons, so the
                        // switch tells them apart.
                        switch(which)
                        {
                            case -1: // Positive
                                // pendingRingtoneType is used as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and maps it to the
                                // matching sound type.
                                ActivityCompat.requestPermissions(Audio274950.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            // Declining or any other button drops the pending request, so a later
                            // onActivityResult or permission result finds nothing to resume.
                            case -2: // Negative
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingRingtoneAction = -1;
                    }
                };
                // The rationale dialog comes first only when the system says one should be shown;
                // otherwise the prompt in the else branch is shown directly.
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            }
            else
            {
                // No explanation needed, so go ahead and make the request.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else
        {
            // File writing permission has already been granted.
            switch(ringtoneType)
            {
                // With permission already held, the request constant is translated to the
                // RingtoneManager type, and the pending fields are cleared below since nothing
                // waits.
                case RINGTONE_PERMISSION_REQUEST:
                    setItemAsSound(ringtoneAction, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setItemAsSound(ringtoneAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setItemAsSound(ringtoneAction, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the request parameters.
            pendingRingtoneType = -1;
            pendingRingtoneAction = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file in the background. maxAge is in
     * milliseconds: onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0
     * while a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAge)
    {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; the second one falls back to expandPlaylist.
        Intent managerIntent = new Intent("com.galrimex.lagu.pop.Audio274950.PlaylistManager.action.LOAD", null, this, Audio274950_PlaylistManager.class);
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio274950_playlist.json");
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    /**
     * Fills the track info fields that onPrepareDialog shows. A result that is present adds the
     * stream's song title and the listener statistics; otherwise only the item title and
     * description remain.
     */
    private void setTrackText(AudioItem item, TrackResult result)
    {
        // Compared by reference with TrackResult.empty(), so only that exact object counts as "no
        // result", not just any result with empty fields.
        if(result != null && result != TrackResult.empty())
        {
            String separator = System.getProperty("line.separator");
            // Two separators leave a blank line, e.g. "Station\n\nCurrent Song", between the item
            // title and the song title from the result.
            if(result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            else
                trackInfoTitle = item.title;

            // The status line reads online when streamStatus is non-zero, and the listener, peak,
            // max and bitrate numbers follow, one per line.
            trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both branches, so onPrepareDialog hides those
        // three rows for every track shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called off the UI thread, so the dialog work is posted to handler. The task and
     * pending item are cleared at once so onSaveInstanceState no longer records a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) builds a new one and runs a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackText(item, result);
                    // Scroll offset reset so a newly opened dialog starts at the top; a restored
                    // offset is applied in onPrepareDialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the accent color when shuffling and with the inactive icon
     * color otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the button,
     * persists the mode name and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if(playlist != null)
        {
            // Turning shuffle on reorders the list right away; turning it off only records the
            // mode here.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if(serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // A service list that already matches the activity's order, for example the same
            // object adopted in onServiceConnected, is not shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        // The same preference file and key are read by getShuffleMode, which makes this value the
        // one the indicators and menus show later.
        SharedPreferences options = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if(options != null)
        {
			SharedPreferences.Editor prefs = options.edit();
			if(prefs != null)
			{
                prefs.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                prefs.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
     * accent, and ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            switch(mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service and the activity's playlist, then to the indicator and the
     * REPEAT_MODE preference read by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences options = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if(options != null)
        {
			SharedPreferences.Editor prefs = options.edit();
			if(prefs != null)
			{
                prefs.putString("REPEAT_MODE", mode.name());
                prefs.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One listener serves both buttons, so it must switch on which; the cancel listener covers the
     * back key and touches outside the dialog.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when playback is on and the
     * service is playing this activity's playlist.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty url, and reports whether a file exists at the
     * path the service maps the url to. CacheStateTask calls it from its background thread.
     */
    private boolean isCachedFile(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A null lastBad7Html makes any non-null url count as new; a null url never does.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Runs when Settings.System.canWrite is false. The request is stored, then the user can go to
     * the system screen, and onActivityResult resumes it under MODIFY_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int ringtoneAction)
    {
        // Save the request parameters so that we can retry when control is returned to onActivityResult.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneAction = ringtoneAction;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case -1: // Positive
                    {
                        // Opens the write-settings page for this package; the answer is read from
                        // canWriteSettings later, because this screen returns no grant result.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                        startActivityForResult(intent, MODIFY_SETTINGS_REQUEST);
                        break;
                    }
                    case -2: // Negative
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneAction = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingRingtoneAction = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping its current track when
     * possible. The callers assign the playlist field before calling, so newPlaylist is normally
     * the same object as playlist.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.reset();

                // When the service already holds the new playlist, try to keep its current track.
                if(!serviceList.isEqualTo((Object)playlist))
                {
                    // When the service plays a different playlist, it keeps that list and nothing
                    // is replaced.
                    if(!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // A current index that still points at the item the service is playing is
                    // reused as it is. Otherwise the item is searched in the new list, first as an
                    // item and then by url.
                    int index = serviceList.getCurrentIndex();
                    // Example: the service's index 3 holds a different track from the one playing,
                    // the playing track sits at 5 in the new list, and indexOf returns 5.
                    if(index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the list rows show the right playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list at all, so an idle service gets the new
            // playlist directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; the reused toast is created lazily with an empty message
     * and then retexted.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            // Created on first use and kept in the field so later calls update the same toast.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch, so the accent comes from the toolbar theme; any other value is used as
     * the accent itself.
     */
    private void applyToolbarColors(int swatch)
    {
        if(swatch == -1)
        {
            int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeRef != 0)
                accentColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, toolbarThemeRef));
        }
        else
            accentColor = swatch;

        // The icon color starts equal to the accent and becomes the theme's inactive variant only
        // when a toolbar theme is defined.
        iconColor = accentColor;
        int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeRef != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRef), accentColor);

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView ttv = (TextView)findViewById(R.id.track_title);
        if(ttv != null)
            ttv.setTextColor(accentColor);

        final TextView ctv = (TextView)findViewById(R.id.time_current);
        if(ctv != null)
            ctv.setTextColor(accentColor);

        final ImageView previous = (ImageView)findViewById(R.id.prev);
        if(previous != null)
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final TextView ttv2 = (TextView)findViewById(R.id.time_total);
        if(ttv2 != null)
            ttv2.setTextColor(accentColor);
    }

    /**
     * Negative indices from the adapter are ignored; any other tap starts that track through
     * playTrackAt.
     */
    @Override
    public void onTrackClick(int trackIndex)
    {
        if(trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Checks run in order: mounted storage, a loaded playlist, a valid index, not a live stream,
     * then the ringtone phone check. Each failure shows its own toast, and success hands the work
     * to SetRingtoneService.
     */
    private void setItemAsSound(int index, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if(playlist != null)
            {
                // An out-of-range index leaves item null and ends in the "could not get selected
                // item" toast.
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null)
                {
                    // Tell the service to download and set the item to the sound.
                    if(item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if(!isWifiOnlyDevice() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // The item, the playlist's asset folder and the RingtoneManager type go to
                        // SetRingtoneService as extras; its result comes back as broadcasts to
                        // SetRingtoneReceiver.
                        Intent downloadIntent = new Intent(this, SetRingtoneService.class);
                        downloadIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                        downloadIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        downloadIntent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(downloadIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Starts the track at index through the service. The index is set on the activity's playlist
     * first, so the list handed to the service already points at it.
     */
    private void playTrackAt(int index)
    {
        // Without a playlist the index is not set, but the adapter lookup below still decides
        // whether anything plays.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView must exist, as onCreate assigns it; a missing adapter or item means nothing
        // is started.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null)
        {
            // The list is pushed before the play intent, so the service resolves TRACK_INDEX
            // against this activity's playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached label view makes updateSeekBar call setTrackTitle with the
            // service's title, so the new track's name replaces the old one.
            trackTitleView = null;

            // Playing can start before the activity is bound, for example after an early tap;
            // binding here lets onServiceConnected sync the controls.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Returns the constant "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type)
    {
        String typeName;
        switch(type)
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
                // Only the three RingtoneManager types used by setItemAsSound are accepted; any
                // other value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved even when the
     * label is not found.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander
     * settings are placed in the manager's current-playlist slot, and the array ids travel as
     * extras.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.galrimex.lagu.pop.Audio274950.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio274950_PlaylistManager.class);
        // The expander carries the current shuffle and repeat modes, so the expanded list starts
        // with the user's saved choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio274950/playlist_755048_495624_274950";
		expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
        // Set before startService, because the manager reads this slot when it handles the EXPAND
        // action.
        Audio274950_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274950_track_files);
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274950_track_titles);
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274950_track_descriptions);
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274950_track_types);
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio274950_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        managerIntent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, when a
     * refresh is pending, may start the first track.
     */
    private void refreshList()
    {
        if(recyclerView != null)
        {
            // The adapter is created once; later calls only swap its playlist, so the list keeps
            // its scroll state.
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274950));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Get the saved, 0-based index of the top visible item and scroll to it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                // Reads the top row saved by savePlaybackPosition, or 0 when nothing was saved
                // yet.
                final int i = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }

            if(needsRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts track 0 only when the player is stopped, or paused on another playlist,
                // so playback already running on this list is not restarted.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                needsRefresh = false;
            }
        }
    }

    /**
     * The saved preference wins and defaults to OFF when absent; the playlist or service value is
     * used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences options = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        // The stored name must match a RepeatMode constant, because valueOf accepts nothing else;
        // setRepeatMode writes mode.name() to keep them matching.
        if(options != null)
            mode = Playlist.RepeatMode.valueOf(options.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // Fallback order: the activity's playlist, then the service, then OFF.
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences options = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", Context.MODE_PRIVATE);
        if(options != null)
            mode = Playlist.ShuffleMode.valueOf(options.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the index of the first fully visible row, so refreshList can scroll back, and the
     * playlist's playback state and current index.
     */
    private void savePlaybackPosition()
    {
        if(layoutManager != null)
        {
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    // Save the current top playing index value.
                    edit.putInt("listIndex", firstVisiblePosition);
                    if(playlist != null)
                    {
                        // The state is stored by enum name with the current index; -1 is stored as
                        // is when no track is current.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist is the same as this activity's; most control
     * and broadcast handling depends on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        // From API 23, Settings.System.canWrite reports whether the user allowed this app on the
        // system write-settings page.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);
        return granted;
    }

    private boolean isWifiOnlyDevice()
    {
        // True when the device reports a phone type, or has no telephony service.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu yet, the request is held
     * in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears progressPending even with no menu item, so a stop that comes first cancels a spinner
     * still waiting to show.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play buttons with the service. The bar is
     * disabled unless the service is playing this activity's playlist.
     */
    private void updateSeekBar()
    {
        // Looked up anew on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // Max is set to the service's duration, so the positions from getPosition and
                    // the broadcasts map straight onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the label view is not cached,
                    // which playTrackAt forces by clearing trackTitleView.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Schedules the one-second refresher only while playing; it keeps reposting
                    // itself until playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Only user-made changes seek, and only when the bar belongs to the playing list;
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Play buttons follow the service's real state once the bar is set up.
                updatePlayButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Places the current playlist in the manager's slot and asks it to write the JSON file;
     * PLAYLIST_SAVED carries no follow-up action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galrimex.lagu.pop.Audio274950.PlaylistManager.action.SAVE", null, this, Audio274950_PlaylistManager.class);
        intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio274950_playlist.json");
        // Must precede startService, because the manager reads this slot to get what it saves.
        Audio274950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio274950_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A background color of -1 leaves the control bar as it is; the title color goes to
     * applyToolbarColors, where -1 means "take the theme's color".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores dialog and refresh state,
     * and then either builds the playlist at once or starts a load. A load already running in the
     * manager is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio274950_activity_title);

        // The ViewStub is replaced by the control layout; with an inflated id of NO_ID, the new
        // root keeps the id from its own layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // A null result from inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // These lookups come after the stub is inflated, so views from R.layout.music_controls can
        // be found and get this activity as click listener.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if(previous != null)
            previous.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setOnClickListener(this);

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as unset.
        if (playerType == -1)
            playerType = AppNameResolver.getAppNameResId(this);

        // Restore instance state.
        boolean gettingTrackInfo = false;
        // Restores the fields saved in onSaveInstanceState; a restored statusText is written back
        // to the title label at once.
        if(savedInstanceState != null)
        {
            // Restore the dialog state.
            showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(TAG_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
            // A saved pending item, or an info dialog that was showing, counts as track info in
            // progress; it decides the max age passed to loadPlaylist.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
        }

        // Create the playlist.
        needsRefresh = false;
        // When the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the playlist to this activity.
        if(!Audio274950_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check whether the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio274950_track_types, R.array.Audio274950_track_files);
            // An expandable list first tries the saved file, and a PLAYLIST_NOT_LOADED broadcast
            // leads to expansion from the resources.
            if(playlistExpandable)
            {
                // The playlist can be expanded, so try to load the previously saved collection from disk.
                needRefreshAction = true;
                // 86400000 ms is one day; with a track info dialog in progress, 0 is passed as the
                // age limit instead.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // The playlist is completely expanded, so just create it and don't allow refresh.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Lists that need no expansion are built in place from the four resource arrays
                // and shown immediately.
                expander.key = "Audio274950/playlist_755048_495624_274950";
                expander = expander.withResources(this, R.array.Audio274950_track_files, R.array.Audio274950_track_titles,
                        R.array.Audio274950_track_descriptions, R.array.Audio274950_track_types);
				expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start during a running manager operation, the flags are computed here;
            // after rotation they come from the Bundle.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio274950_track_types, R.array.Audio274950_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner right away, or through progressPending
            // once the menu exists.
            if(Audio274950_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ads.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        // Rotation is read from the window manager's default display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // Theme-derived colors are applied until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the persisted modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem parentItem;
		SubMenu subs;

        parentItem = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        if(parentItem != null && ((subs = parentItem.getSubMenu()) != null))
        {
            // Any mode other than SEQUENTIAL checks the "on" item.
            subItem = subs.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(subItem != null)
                subItem.setChecked(true);
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if(parentItem != null)
        {
            subs = parentItem.getSubMenu();
            if(subs != null)
            {
                int subId = R.id.repeat_mode_off;
                // subId starts as repeat off, so a mode that matches no case checks "off".
                switch(getRepeatMode())
                {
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
                subItem = subs.findItem(subId);
                if(subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the per-track context menu. The group id picks the action as an offset from
     * Menu.FIRST, and the item id carries the track index. Example: Share for track 4 is group
     * FIRST+3 with id 4.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header.
                menu.add(Menu.FIRST + 5, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry depends on isWifiOnlyDevice as well as on the flag.
            if(ringtoneEnabled && isWifiOnlyDevice())
                menu.add(Menu.FIRST, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(Menu.FIRST + 1, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(Menu.FIRST + 2, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(Menu.FIRST + 3, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            menu.add(Menu.FIRST + 13, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and Stop appear only for the current track of the playlist the service is
            // playing.
            if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                menu.add(Menu.FIRST + 15, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(Menu.FIRST + 16, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if(audioService != null)
                menu.add(Menu.FIRST + 17, trackIndex, Menu.NONE, R.string.audio_context_menu_restart);
            // Download entries appear only for downloadable items that are not live streams;
            // Cancel also needs a bound cache service.
            if(item != null && item.isDownloadable() && !item.source.isLive())
            {
                menu.add(Menu.FIRST + 10, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(Menu.FIRST + 11, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(Menu.FIRST + 14, trackIndex, Menu.NONE, R.string.audio_context_menu_play_download);
                if(cacheService != null)
                    menu.add(Menu.FIRST + 12, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(Menu.FIRST + 18, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Inflates the options menu, pins share as an action, and keeps the refresh item only when
     * needRefreshAction is set, remembering it for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater MenuInf = getMenuInflater();
        MenuInf.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is null when refresh is removed, which makes startRefreshAnimation hold
        // the request in progressPending.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(MenuInf, menu, false);
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop send intents to the bound service;
     * prev and next either drive the service or only move the cursor locally; shuffle and repeat
     * cycle modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int vid = view.getId();
            // View ids are compared with if/else rather than a switch on R.id values.
            if(vid == R.id.play)
            {
                if(audioService != null)
                {
                    // The activity's playlist is handed to the service before resuming, so play
                    // continues from this list's current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A missing playlist resumes from index 0; PLAYER_TYPE is sent as 0.
                    resumeIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    resumeIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    startService(resumeIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(vid == R.id.pause)
            {
                if(audioService != null)
                {
                    // Pause playback.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(vid == R.id.stop)
            {
                if(audioService != null)
                {
                    // Stop playback.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(vid == R.id.prev)
            {
                // Send the previous command.
                if(isPlayingCurrentPlaylist())
                {
                    // When the service plays this list it handles "previous"; otherwise only the
                    // local cursor moves, and playback is not started.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if(playlist != null)
                {
                    // Navigate through the playlist, but don't start playback.
                    playlist.previous();
                    // The whole list is redrawn so the highlight for the current row follows the
                    // moved cursor.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(vid == R.id.next)
            {
                // Send the next command.
                if(isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if(playlist != null)
                {
                    // Navigate through the playlist, but don't start playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Same redraw as for previous, after advancing the cursor with a MANUAL
                    // reason.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(vid == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, using the persisted mode as the current
                // one.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(vid == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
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
     * Handles share, stop, go-to-current, refresh and the shuffle and repeat submenus. handled is
     * false for items that should also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        int id = menuItem.getItemId();
        switch(id)
        {
            case R.id.share:

                // Share text comes from the service's current track, or from the playlist's
                // current item when nothing plays, or else names the app.
                String text = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    // The placeholder title equal to no_track is not shared as if it were a song.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUrl())
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildTrackLabel(playlist.getCurrentItem());
                // Both sources empty, for example no track and no current item, give "listening
                // to" plus the app name.
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, playerType));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;

            case R.id.stop:

                if(audioService != null)
                {
                    // Stop the service.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshList can scroll back when
                // PLAYLIST_EXPANDED arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off:

                // Turn shuffle off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returns false so the superclass also sees the submenu click after the mode has
                // been set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:

                // Turn shuffle on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:

                // Set repeat mode to off.
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:

                // Set repeat mode to single.
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:

                // Set repeat mode to all.
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here is offered to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dispatches context-menu actions by group id, with the item id as the track index from
     * onCreateTrackMenu. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        // Dispatch on the different menu group IDs.
        int id = menuItem.getItemId();
        if(id != -1)
        {
            AudioItem item = null;
            // The index in id is not range-checked here; the handlers that use it rely on getItem
            // or on playTrackAt's adapter lookup.
            switch(menuItem.getGroupId())
            {
                case Menu.FIRST:
                    if(ringtoneEnabled)
                    {
                        // With write-settings allowed, the storage step follows at once; otherwise
                        // the settings screen comes first and onActivityResult resumes the
                        // request.
                        if(canWriteSettings())
                            ensureStoragePermission(RINGTONE_PERMISSION_REQUEST, id);
                        else
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
                    }
                    break;
                case Menu.FIRST + 1:
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                            ensureStoragePermission(NOTIFICATION_PERMISSION_REQUEST, id);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                    }
                    break;
                case Menu.FIRST + 2:
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                            ensureStoragePermission(ALARM_PERMISSION_REQUEST, id);
                        else
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, id);
                    }
                    break;
                case Menu.FIRST + 3:    // Share
                    if(shareEnabled)
                    {
                        Intent sharingIntent = null;
                        if(playlist != null)
                        {
                            // The track index from the menu item is used to pick the item being
                            // shared.
                            item = playlist.getItem(id);
                            if(item != null)
                            {
                                String text = buildTrackLabel(item);
                                if(text.length() == 0)
                                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, playerType));

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if(sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;
                case Menu.FIRST + 5:    // Track Info
                    AudioItem trackItem;
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the fetch for pendingTrackInfoItem.
                    if (playlist != null && (trackItem = playlist.getItem(id)) != null)
                    {
                        trackItem.source.isLive();
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                case Menu.FIRST + 10:   // Download and play
                    if(playlist != null)
                    {
                        item = playlist.getItem(id);
                        if(item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts it, and
                            // AudioCacheServiceReceiver plays the track once it is cached.
                            if(cacheService != null)
                                cacheService.download(item.url, false, true);
                            else
                            {
                                // The application context is used, so the started download does
                                // not hold a reference to this activity.
                                Intent downloadIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case Menu.FIRST + 11:   // Download
                    if(playlist != null)
                    {
                        item = playlist.getItem(id);
                        if(item != null && item.isDownloadable() && !item.source.isLive())
                            if(cacheService != null)
                                cacheService.download(item.url, false, false);
                            else
                            {
                                Intent downloadIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                    }
                    break;
                case Menu.FIRST + 12:   // Cancel Download
                    if(playlist != null && cacheService != null)
                    {
                        item = playlist.getItem(id);
                        if(item != null)
                            cacheService.cancelDownload(item.url);
                    }
                    break;
                case Menu.FIRST + 13:   // Play
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Handled the same way as Play: playTrackAt for the menu's index.
                case Menu.FIRST + 14:   // Play
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case Menu.FIRST + 15:   // Pause
                    // Checked again at click time, because the playing list or the current track
                    // may have changed since the menu opened.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case Menu.FIRST + 16:   // Stop
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case Menu.FIRST + 17:   // Reset progress
                    if(audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        // For the playing track the player seeks to 0 and the cached progress
                        // resets; for any other track only the cached progress resets, which needs
                        // the cache service.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(id), 0);
                            updated = true;
                        }
                        else
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                updated = true;
                            }
                        // The list is redrawn only when something was reset, so the progress shown
                        // in the rows refreshes.
                        if(updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case Menu.FIRST + 18:   // Delete
                    if(playlist != null)
                    {
                        item = playlist.getItem(id);
                        if(item != null)
                        {
                            // Deletes via the bound service, or else starts the service with a
                            // DELETE intent carrying the url.
                            if(cacheService != null)
                                cacheService.deleteCachedFile(item.url);
                            else
                            {
                                Intent deleteIntent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Returning here skips the final return, so groups not listed go straight to the
                // superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
            return super.onContextItemSelected(menuItem);

        return handled;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog, title and refresh state under the TAG_ keys, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info dialog state.
        if(pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(TAG_GETTING_TRACK_INFO, pendingTrackInfoItem);
        savedInstanceState.putString(TAG_LAST_BAD7_HTML, lastBad7Html);
        savedInstanceState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise the offset is not saved and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(TAG_STATUS_TEXT, statusText);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the player and cache services and registers the four receivers, then syncs the seek
     * bar. onStop undoes each step and clears its flag or field.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Make sure that we get updated for player service events.
        if(!serviceBound && !bindRequested)
        {
            // The START intent binds with BIND_AUTO_CREATE, which creates the player service when
            // it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Rebinds whenever the cache service is not connected; a reconnect runs a new
        // CacheStateTask.
        if(!cacheBound)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so a second onStart does not register it twice.
        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Updates the bar with whatever service reference is held at this point;
        // onServiceConnected updates it again once bound.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * The list position and playback state are saved on every pause, so refreshList can restore
     * the list on return.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the playback position.
        savePlaybackPosition();

        retainedConfig = false;
    }

    /**
     * On return to an expandable list, the manager's last status decides the refresh: a list that
     * was expanded is expanded again, and a saved one is reloaded within the one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio274950_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers, stops the blink and the spinner, and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Possibly save the playlist before we lose it.
        if(playlistExpandable)
        {
            // The save is skipped while the manager is already saving or expanding.
            if(!Audio274950_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelling lets the task's loop end at its next isCancelled check, and onPostExecute
        // skips the list redraw.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service.
        if(serviceBound || bindRequested)
        {
            // Unbinds when connected or when a bind is still pending, then clears both flags so
            // onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The label is forced visible so a stop mid-blink does not leave the time hidden.
        if(blinkTimer != null)
            blinkTimer.stop();
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Release references to visual elements with activity context.
        trackTitleView = null;
        // Views are looked up again after restart, because updateSeekBar, setTrackTitle and
        // resetProgress refetch them when null.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The framework calls this once per dialog id until removeDialog. The info dialog keeps its
     * inflated view in trackInfoView; the progress dialog cancels the running fetch when dismissed
     * with back.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch(dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent so the AlertDialog can host it; onPrepareDialog fills
                // it each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // creates a new one and starts a new fetch.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each row of heading, divider and text is shown when its field is
     * non-empty and hidden otherwise. For the progress dialog, the fetch is started for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            // Views are filled only while showingTrackInfo is set, which showTrackInfo does before
            // showDialog.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                // The same show-or-hide pattern repeats for artist, album, year, stream status and
                // description, each with its own heading and line ids.
                TextView textView;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Asynchronously set the scroll restore position once the scrollview is ready.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the scroll view has no layout yet;
                        // trackInfoScrollY is 0 for new dialogs and the saved offset after
                        // rotation.
                        if(scroll != null)
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams fetch stream metadata unless isNewHtml says the url is not new;
            // downloadable items read tags from an asset or from a url.
            AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                if (item.source.isLive())
                {
                    // A url that is not new skips the network and shows the dialog with
                    // TrackResult.empty(), which setTrackText treats as "title only".
                    if (isNewHtml(item.url))
                    {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask.Callback callback = new Audio274950$16(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        // The task is stored in trackInfoTask so the cancel listener and onDestroy
                        // can stop it.
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.url);
                    }
                    else
                        showTrackInfo(item, TrackResult.empty());
                }
                else
                {
                    // Non-live items get the same callback whichever reader runs, and it is kept
                    // for that reader.
                    pendingTrackInfoItem = item;
                    final TrackInfoCallback callback = new Audio274950$17(this, item);

                    // Asset items are read through a file descriptor from the APK's assets; other
                    // items are fetched by url.
                    if(item.isAsset())
                    {
                        trackInfoTask = new AssetInfoTask(callback);

                        AssetFileDescriptor afd = null;
                        String fleName, folder;
                        try
                        {
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the url as given.
                            fleName = item.url;
                            folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                fleName = folder + "/" + fleName;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            afd = getAssets().openFd(fleName);
                            ((AssetInfoTask)trackInfoTask).execute(afd);
                        }
                        catch(IOException e)
                        {
                            // A missing asset closes the progress dialog and shows the title-only
                            // dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null)
                                handler.post(new Audio274950$18(this, item));
                        }
                    }
                    else
                    {
                        // Non-asset items are fetched from their url by UrlInfoTask.
                        trackInfoTask = new UrlInfoTask(callback);
                        ((UrlInfoTask)trackInfoTask).execute(item.url);
                    }
                }
            }
            // No item to fetch info for, so drop the progress dialog with a toast.
            else
                if(handler != null)
                    handler.post(new Audio274950$19(this));
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stops any running track info task and drops the service reference, since this instance does
     * not use it again.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel any running track info task.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The request code is the 1, 2 or 3 passed by ensureStoragePermission, so it maps straight to
     * the sound type to set for pendingRingtoneAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsArray, int[] grantResultsArray)
    {
        switch(requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
            {
                // If the request was cancelled, the result arrays are empty.
                if(grantResultsArray.length > 0 && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Now actually start the ringtone set operation.
                    setItemAsSound(pendingRingtoneAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST:
            {
                // If the request was cancelled, the result arrays are empty.
                if(grantResultsArray.length > 0 && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Now actually start the ringtone set operation.
                    setItemAsSound(pendingRingtoneAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST:
            {
                // If the request was cancelled, the result arrays are empty.
                if(grantResultsArray.length > 0 && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Now actually start the ringtone set operation.
                    setItemAsSound(pendingRingtoneAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissionsArray, grantResultsArray);
        }

        // The pending request is cleared after every result, granted or not, and also after codes
        // passed to the superclass.
        pendingRingtoneType = -1;
        pendingRingtoneAction = -1;
    }

    /**
     * After the write-settings page closes, canWriteSettings is checked again; when allowed, the
     * saved request moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        switch(requestCode)
        {
            case MODIFY_SETTINGS_REQUEST:
            {
                if(canWriteSettings())
                {
                    // Both values must still be set; the Cancel button or the cancel listener of
                    // the confirm dialog reset them to -1.
                    if(pendingRingtoneType != -1 && pendingRingtoneAction != -1)
                        ensureStoragePermission(pendingRingtoneType, pendingRingtoneAction);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingRingtoneAction = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the UI thread via seekBar.postDelayed and reposts itself every 1000 ms while the
        // service is playing; once playback stops it is not reposted.
        @Override
        public void run()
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
                    // A missing seekBar, for example after onStop cleared it, ends the loop
                    // because nothing is reposted.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // This class receives broadcasted state change intents from the player service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to player broadcasts only while the service plays this activity's playlist, so
         * events from another list's playback leave this screen as it is.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This check covers every action, including ERROR and position updates.
            if(isPlayingCurrentPlaylist())
            {
                if("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
                    intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant, because
                    // valueOf accepts nothing else.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch(state)
                    {
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlink();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlink();
                            // On stop, a real track title is blanked, but the no_track placeholder
                            // stays.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Preparing:
                            if(audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayButtons(true);
                            stopBlink();
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // Every state change redraws the list so each row's playing or paused marker
                    // matches.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position comes from the SEEK_POSITION extra, 0 when absent, not from a
                    // service call.
                    if(seekBar != null)
                    {
                        // Use the seek position carried by the broadcast.
                        int position = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text arriving while stopped, and
                    // while the label shows something other than no_track, is blanked instead.
                    if(value == null || value.length() == 0)
                        value = getString(R.string.no_track);
                    else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                        value = "";
                    setTrackTitle(value);
                }
                else if("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("com.galrimex.lagu.pop.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
                    if(message != null)
                        setTrackTitle(message);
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
            if("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A download asked for with autoplay plays its track once the file is in the cache.
            if(playlist != null && intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false))
            {
                // The url from FROM_URI is matched in the current playlist; a url not in it gives
                // a negative index, and nothing plays.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
                if(index >= 0)
                    playTrackAt(index);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Starts true and is recomputed only for LOADED and EXPANDED before the playlist field
            // changes.
            boolean playlistIsPlaying = true;
            String action = intent.getAction();
            if("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: the service counts as playing this list when it is
                // bound and has no list or one the same as the old one.
                playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the result through its static slot; a null result leaves
                // the current list unchanged.
                Playlist result = Audio274950_PlaylistManager.getCurrentPlaylist();
                if(result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Saved modes are applied first, so the service receives the list with the
                    // user's current shuffle and repeat settings.
                    applyPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // The loaded list is written back through the manager right after being shown.
                    savePlaylist();
                    // Only a service that was free or playing this list gets the new object, so
                    // another list's playback is not switched.
                    if(playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Call the canned playlist method.
                expandPlaylist();
            }
            else if("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for LOADED, but without saving, since expandPlaylist asked the
                // manager to save after expanding.
                playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist result = Audio274950_PlaylistManager.getCurrentPlaylist();
                if(result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if(playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a result was available.
                stopRefreshAnimation();
            }
            else if("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.galrimex.lagu.pop.Audio274950.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by stopping the spinner.
                String value = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
                if(value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the player off the UI thread.
     * It reads the activity's fields once at start and reports whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheStateTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * Must be set before execute, as cacheConnection does; doInBackground reads through it
         * without a null check.
         */
        Audio274950 activity;

        @Override
        protected Boolean doInBackground(Object... objects)
        {
            boolean updated = false;
            // The fields are read once into locals, so a later swap of the playlist or service
            // does not affect a running pass.
            Playlist taskPlaylist = activity.playlist;
            AudioCacheService taskCache = activity.cacheService;
            AudioService taskService = activity.audioService;
            if(taskPlaylist != null && taskCache != null)
            {
                // Both settings are read once per pass from CacheSettings.
                boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                boolean enqueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if(taskService != null)
                {
                    // Without a matching playlist, AudioItem.empty() stands in as current item, so
                    // no track in this list counts as current.
                    boolean playlistIsSame = taskPlaylist.isSamePlaylist(taskService.getPlaylist());
                    AudioItem currentItem = playlistIsSame ? taskService.getCurrentItem() : AudioItem.empty();
                    String fileUri;
                    int i = 0;
                    int trackCount = taskPlaylist.size();
                    // Each iteration checks isCancelled, so cancel(true) from onStop ends the loop
                    // at the next track.
                    for(; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = taskPlaylist.getItem(i);
                        if(item != null)
                        {
                            fileUri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if(taskCache.contains(fileUri))
                            {
                                CacheItem cacheItem = taskCache.getItem(fileUri);
                                // A record marked saved loses the mark when caching is disabled or
                                // no file exists at its cache path.
                                if(cacheItem.saved && (!cleanupEnabled || !activity.isCachedFile(fileUri)))
                                {
                                    taskCache.setSaved(fileUri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only with auto-download on and only
                                // when downloadable and not live; PLAYING or STREAMING records for
                                // non-current tracks are reset to STOPPED.
                                if(enqueueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.source.isLive())
                                        taskCache.download(item.url, false, false);
                                }
                                else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)))
                                {
                                    if(!playlistIsSame || !isCurrentItem)
                                    {
                                        taskCache.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if(playlistIsSame && isCurrentItem)
                            {
                                if(taskService.isPlaying())
                                    if(taskService.isStreaming())
                                    {
                                        taskCache.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        taskCache.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                else if(taskService.isPaused())
                                {
                                    taskCache.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the saved-mark cleanup runs, and states are
                    // left unchanged.
                    String fileUri;
                    int i = 0;
                    int trackCount = taskPlaylist.size();
                    for(; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = taskPlaylist.getItem(i);
                        if(item != null)
                        {
                            fileUri = item.url;
                            if(taskCache.contains(fileUri))
                            {
                                CacheItem cacheItem = taskCache.getItem(fileUri);
                                if(cacheItem.saved && (!cleanupEnabled || !activity.isCachedFile(fileUri)))
                                {
                                    taskCache.setSaved(fileUri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(taskPlaylist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // True when any record was changed.
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // A cancelled task skips the redraw, which matters after onStop, when the list may no
            // longer be on screen.
            if(!isCancelled() && updated)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
