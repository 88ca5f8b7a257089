/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService and downloads
 * through an AudioCacheService, and lets a track be shared or saved as a ringtone, notification or
 * alarm sound. The playlist comes either straight from resource arrays in onCreate or from the
 * Audio275434_PlaylistManager service, which loads a saved JSON file or expands the arrays and
 * reports back through PlaylistManagerReceiver. That receiver syncs the new list with the
 * AudioService and redraws the RecyclerView. onStart binds the AudioService and registers three
 * receivers, and onStop undoes both and saves the playlist. Shuffle and repeat modes are stored in
 * shared preferences, and every reader goes through getShuffleMode and getRepeatMode. Saving a
 * sound may need the write-settings permission and then the storage permission, so the request
 * code and track index wait in fields between those callbacks.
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

import com.galrimex.lagu.pop.AudioService.PlaybackState;
import com.galrimex.lagu.pop.CacheItem.CacheState;
import com.galrimex.lagu.pop.Playlist.AdvanceReason;
import com.galrimex.lagu.pop.Playlist.RepeatMode;
import com.galrimex.lagu.pop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to PlaylistAdapter in refreshTrackList: as the
 * control-button click listener, as the track click listener and as the context-menu builder.
 */
public class Audio275434 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener

{
   /** Android Context Menu group IDs */
   protected static final int IDG_RINGTONE      =  1;
   /**
    * In the context menu the group ID selects the action and the item ID carries the track
    * position, so every track reuses the same small set of groups; onContextItemSelected decodes
    * both.
    */
   protected static final int IDG_NOTIFICATION  =  2;
   protected static final int IDG_ALARM         =  3;
   protected static final int IDG_SHARE         =  4;

   protected static final int IDG_TRACK_INFO    =  6;

   /**
    * These cache and playback groups are decoded by onContextItemSelected like the ones above,
    * with the track index in the item ID.
    */
   private static final int IDG_CACHE_FULLY     =  11;
   private static final int IDG_CACHE_PARTIALLY =  12;
   private static final int IDG_CACHE_TOGGLE    =  13;
   private static final int IDG_PLAY            =  14;
   private static final int IDG_PLAY_START      =  15;
   private static final int IDG_PAUSE           =  16;
   private static final int IDG_STOP            =  17;
   private static final int IDG_RESTART_TRACK   =  18;
   private static final int IDG_CACHE_DELETE    =  19;

   /** Track info dialog IDs */
   private final static int IDD_TRACK_INFO = 2;
   /**
    * The progress dialog shown while a TrackInfoTask runs. onPrepareDialog starts the task, and
    * showTrackInfo removes this dialog and opens IDD_TRACK_INFO.
    */
   private final static int IDD_GETTING_TRACK_INFO = 3;

   /** Permission request codes */
   private static final int REQUEST_SET_RINGTONE = 1;
   /**
    * Codes 1 to 3 serve both as runtime-permission request codes and as the selector in
    * requestStorageThenSave, so they must stay distinct from each other and from
    * WRITE_SETTINGS_REQUEST.
    */
   private static final int REQUEST_SET_NOTIFICATION = 2;
   private static final int REQUEST_SET_ALARM = 3;
   /**
    * Used only with startActivityForResult for the system write-settings screen, and checked first
    * in onActivityResult.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /** Preference keys of the play modes */
   private final static String SHUFFLE_MODE = "PLAYLIST_MODE";
   /**
    * Both keys live in the "com.galrimex.lagu.pop.AudioActivity" preference file and hold enum
    * names, which getShuffleMode and getRepeatMode parse back with valueOf.
    */
   private final static String REPEAT_MODE = "REPEAT_MODE";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the maximum age of the saved playlist
    * file, except while a track info dialog is being restored, when 0 is passed instead.
    */
   private static final long ONE_DAY = 24L * 60 * 60 * 1000;

   /** Progress update interval in milliseconds */
   private static final int PROGRESS_UPDATE_DELAY = 1000;

   /**
    * Shown whenever the service reports position -1 and whenever the seek bar is reset.
    */
   private static final String TIME_ZERO = "0:00";

   /**
    * Static, so every instance shares it; only isParentReachable uses it.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

   /** The new toolbar color, saved for the music controls. */
   private int toolbarColor;

   /** The current UI status (new track, error message, etc.) */
   private String statusText;

   /** The audio service which plays music. */
   private AudioService audioService;

   /** A broadcast receiver for listening to playback-related intents */
   private AudioServiceReceiver audioReceiver;

   /** Whether the AudioCacheService is bound */
   private boolean cacheBound;

   /** The audio cache service which downloads music in the background */
   private AudioCacheService cacheService;

   /** A broadcast receiver for listening to ringtone set/not set intents */
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   /** A broadcast receiver for listening to playlist manager intents */
   private PlaylistManagerReceiver playlistReceiver;

   /** A task object, used for getting cache status asynchronously. */
   private CacheStatusTask cacheTask;

   /** The track info dialog View */
   private View trackInfoView;

   /** The Y scroll position of the track info dialog */
   int trackInfoScrollY;

   /** Elements of the track info dialog */
   String trackInfoTitle;
   /**
    * The track info strings are saved in onSaveInstanceState and read back in onCreate, so
    * onPrepareDialog can refill the dialog after a configuration change without fetching again.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /** The item whose track info is being fetched */
   AudioItem gettingTrackInfo;

   /** The current track info task */
   TrackInfoTask trackInfoTask;

   /** Last live stream URL whose track info was requested */
   volatile String lastBadHtml;

   /**
    * True when Playlist.isExpandable finds the track type and file arrays. The playlist then comes
    * from the PlaylistManager service, is saved in onStop and is reloaded or re-expanded in
    * onRestart. When false, onCreate builds the list in place.
    */
   private boolean playlistExpandable;

   /** A flag which indicates that playback should start once the list is loaded */
   private boolean pendingRefresh;

   /** Whether the activity instance is being retained for a configuration change */
   private boolean retainingInstance;

   /**
    * Assigned in onCreate. playTrackAt, onClick and the broadcast receivers call getAdapter on it
    * directly, so they rely on onCreate having run.
    */
   protected RecyclerView recyclerView;
   /**
    * refreshTrackList uses it to restore the saved scroll position, and savePosition reads the
    * first fully visible row from it.
    */
   protected LinearLayoutManager layoutManager;

   /** The progress indicator in the options menu */
   private MenuItem refreshMenuItem;

   /** A flag which indicates that the progress indicator should be shown once the menu is ready */
   private boolean progressPending;

   /** Whether the refresh item is needed in the options menu */
   private boolean needRefreshAction;

   /** Whether the track info dialog is showing */
   boolean showingTrackInfo;

   /** The current playlist */
   private Playlist playlist;

   private AudioCache cacheStatusQuery;

   /** The progress bar which updates during playback */
   private SeekBar seekBar;

   /**
    * These two views are looked up on first use by setCurrentTimeText and setTotalTimeText and
    * then cached.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;

   /** The track title element */
   private TextView titleView;

   /**
    * Looked up on first use. updatePlayPauseButtons keeps exactly one of the pair visible.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means not yet known; onCreate fills it from AppNameResolver. It supplies the station-name
    * fallback text for sharing.
    */
   int stationId = -1;

   /** Pending permission request code */
   private int pendingRequestCode = -1;

   /** The index of the track being saved as a sound */
   private int pendingTrackIndex = -1;

   /** The type of playback */
   private PlayerType playerType = PlayerType.STREAM;

   /** The most recent toast */
   private Toast toast = null;

   /** Active drawing color */
   private int activeColor = -536870913;

   /** Inactive drawing color */
   private int inactiveColor = -536870913;

   /** Whether the AudioService is bound */
   private boolean serviceBound = false;

   /** Whether a request to bind the AudioService is pending */
   private boolean serviceBindPending = false;

   /**
    * Each flag decides both whether onCreateTrackMenu adds the entry and whether
    * onContextItemSelected acts on it. shareActionEnabled controls the toolbar share item instead.
    */
   protected boolean ringtoneMenuEnabled = true;
   protected boolean notificationMenuEnabled = true;
   protected boolean alarmMenuEnabled = true;
   protected boolean shareMenuEnabled = true;
   protected boolean shareActionEnabled = true;

   /** Whether the current time is visible in the current blink phase */
   private boolean blinkVisible = false;

   /** A handler object, used for deferring UI operations. */
   private final Handler handler = new Handler();

   /** The display rotation */
   private int rotation = -1;

   /** A connection object which attempts to connect to an AudioService instance */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService
         // itself; from now on the activity calls the service directly instead of only through
         // intents.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // Update the track info and track status
         updateSeekBar();

         // If the service is paused on this list, or on one not loaded yet, start the blinker
         if ((playlist == null || isPlaylistPlaying()) && (audioService.getPlaybackState() == PlaybackState.Paused))
         {
            startBlinker();
         }

         // Reconciling lists: if the service already holds the same non-empty list, the activity
         // adopts the service's instance; if the service holds nothing or an empty list, it
         // receives ours. A different non-empty list is left alone, and isPlaylistPlaying then
         // stays false.
         if ((playlist != null) && (audioService != null))
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
            {
               if (playlist.isSamePlaylist(svcPlaylist))
               {
                  // After this both sides refer to one Playlist object, so a current-index or
                  // playback-state change made by one side is seen by the other.
                  playlist = svcPlaylist;
                  // startIndex is reset to 0 and resuming is turned off here, as in every other
                  // place where the activity hands a list to the service.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(svcPlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // Deferred playback begins at track 0 only once both the playlist and the service
            // exist. The flag is cleared so it fires once.
            if (pendingRefresh) // Start playing when the list is ready
            {
               playTrackAt(0);
               pendingRefresh = false;
            }
         }

         // Indicators are redrawn from the stored preferences, now that the service's own mode can
         // also be changed.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /** A connection object which attempts to connect to an AudioCacheService instance */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // Each activity class gives the cache service its own cache file name, so different audio
         // screens keep separate cache records.
         cacheService.selectFile("Audio275434_cache.dat");
         // The cache states are brought in step with playback once the service is there.
         cacheTask = new CacheStatusTask();
         cacheTask.activity = Audio275434.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // A query built against the old cache service is dropped together with the connection.
         cacheStatusQuery = null;
      }
   };

   /** Blinks the current time while the AudioService is paused */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // The view may not exist yet, because currentTimeView is found on first use by
         // setCurrentTimeText.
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
            // The flag flips after the current value is applied. Starting from false, the first
            // tick hides the time, the second shows it, and so on; stopBlinker forces it visible
            // again.
            blinkVisible = (!blinkVisible);
         }
      }
   });

   /** Handle periodic updates of the playback progress indicator */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // The service reports -1 when it has no position; the text then shows 0:00 instead
               // of a formatted negative time.
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TIME_ZERO);
               }

               // The runnable re-posts itself every 1000 ms only while the service is playing, so
               // pausing or stopping ends the chain. updateSeekBar starts it again.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
               }
            }
         }
      }
   };

   /** Build "Listening to..." text */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      // A non-empty nowPlaying is passed through R.string.listening_to; an empty one gives an empty
      // result, so callers can fall back to the station name.
      String nowPlaying;
      if (audioItem != null)
      {
         String title = audioItem.title;
         if ((title != null) && (title.length() > 0))
         {
            nowPlaying = title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Details go in parentheses in the order artist, album, year, comma-separated and
            // skipping empty parts. Example: title "Song", artist "Band", album "Live" gives "Song
            // (Band, Live)"; title "Song" with only an album gives "Song (Live)".
            if ((hasArtist) || (hasAlbum) || (hasYear))
            {
               String details = title + " (";
               if (hasArtist)
               {
                  details += artist;
                  if (hasAlbum)
                  {
                     details += ", " + album;
                  }
                  if (hasYear)
                  {
                     details += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  details += album;
                  if (hasYear)
                  {
                     details += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  details += year;
               }
               nowPlaying = details + ")";
            }
            if (audioItem.showsUrl())
            {
               if (nowPlaying.length() > 0)
               {
                  nowPlaying += " ";
               }
               nowPlaying += audioItem.url;
            }
         }
         else // The item has no title. Use its URL
         {
            // Without a title the URL alone is used, and an empty or null URL gives an empty
            // string.
            String nowPlayingUrl = audioItem.url;
            if ((nowPlayingUrl != null) && (nowPlayingUrl.length() > 0))
            {
               nowPlaying = audioItem.url;
            }
            else
            {
               nowPlaying = "";
            }
         }
      }
      else
      {
         nowPlaying = "";
      }
      return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
   }

   /** Request external storage permission if needed, then save the track as a sound */
   private void requestStorageThenSave(int requestCode, int trackIndex)
   {
      // Stored before anything else, because the permission result callback and the dialog
      // listeners receive only a request code, not the track. onRequestPermissionsResult reads
      // pendingTrackIndex back.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system says a rationale is due, the user is first asked in a Yes/No dialog.
         // Only Yes leads to the actual permission request; No, any other button and cancel all
         // clear the pending values.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored pendingRequestCode, so the result arrives in
                        // onRequestPermissionsResult under the same code passed into this method.
                        ActivityCompat.requestPermissions(Audio275434.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // No rationale needed: the system prompt is shown directly, and its result also goes
            // to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // Permission already granted: save right away
         switch (requestCode)
         {
            case REQUEST_SET_RINGTONE:
               saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_SET_NOTIFICATION:
               saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_SET_ALARM:
               saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         // Clearing after the synchronous save keeps a later onActivityResult from repeating it.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Loading runs in the PlaylistManager service. The outcome arrives as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the list
    * instead.
    */
   private void loadPlaylistFile(long maxAgeMillis)
   {
      Intent intent = new Intent("com.galrimex.lagu.pop.Audio275434.PlaylistManager.action.LOAD", null, this, Audio275434_PlaylistManager.class);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275434_playlist.json");
      // maxAgeMillis is passed through unchanged as MAX_AGE_MILLISECS: ONE_DAY normally, 0 when a
      // track info dialog is being restored.
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /** Fill the track info fields from an item and its stream metadata */
   private void setTrackInfo(AudioItem audioItem, TrackResult result)
   {
      // TrackResult.empty() is compared by reference, so only that exact instance, or null,
      // counts as having no stream data.
      if ((result != null) && (result != TrackResult.empty()))
      {
         String sep = System.getProperty("line.separator");
         if (result.getSongTitle().length() > 0)
         {
            // A stream description goes below the title, separated by two line separators, inside
            // the same title field.
            trackInfoTitle = audioItem.title + sep + sep + result.getSongTitle();
         }
         else
         {
            trackInfoTitle = audioItem.title;
         }
         // Builds five lines: online or offline (online when status is non-zero), current and
         // unique listeners, peak listeners, maximum listeners, and bitrate.
         trackInfoShoutcast = new StringBuilder()
               .append((result.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(sep)
               .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(sep)
               .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(sep)
               .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(sep)
               .append(getString(R.string.metadata_bitrate, result.bitrate))
               .toString();
      }
      else
      {
         trackInfoTitle = audioItem.title;
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
      // for every track shown through this path.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   void showTrackInfo(final AudioItem audioItem, final TrackResult result)
   {
      // Cleared at once, on whichever thread delivers the result, so a cancel of the progress
      // dialog no longer finds a task to cancel.
      trackInfoTask = null;
      gettingTrackInfo = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The progress dialog is removed before the info dialog is shown, so the two never
               // stack.
               removeDialog(IDD_GETTING_TRACK_INFO);
               setTrackInfo(audioItem, result);
               // Resets the scroll so a fresh info dialog starts at the top; only a restored
               // dialog keeps the saved offset.
               trackInfoScrollY = 0;
               // Set before showDialog, because onPrepareDialog fills the fields only while this
               // flag is true.
               showingTrackInfo = true;
               showDialog(IDD_TRACK_INFO);
               isNewHtml(audioItem.url);
            }
         });
      }
   }

   /**
    * Update the appearance of the shuffle indicator.
    * @param shuffleMode New shuffle mode.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode)
   {
      ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorView != null)
      {
         // SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL and any other
         // value reset the drawable and tint it inactive.
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /** Set the shuffle mode */
   private void setShuffleMode(ShuffleMode shuffleMode, String toast)
   {
      // Set playlist shuffle mode
      if (playlist != null)
      {
         // Shuffling happens at once when the mode is turned on; switching to SEQUENTIAL only
         // changes the field.
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist svcPlaylist;
      if (audioService != null)
      {
         svcPlaylist = audioService.getPlaylist();
      }
      else
      {
         svcPlaylist = null;
      }
      if (svcPlaylist != null)
      {
         // The service's list is shuffled only when playlist is null or hasSameOrder reports a
         // difference. When both fields refer to one Playlist object, as after the adoption in
         // onServiceConnected, the list shuffled above is therefore not shuffled a second time.
         svcPlaylist.shuffleMode = shuffleMode;
         // Only shuffle the service's list if it doesn't already hold the same tracks
         if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist != null) ? (!svcPlaylist.hasSameOrder(playlist)) : true))
         {
            svcPlaylist.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(SHUFFLE_MODE, shuffleMode.name());
            // commit() writes synchronously, so the next getShuffleMode call, for example the
            // toggle in onClick, already reads the new value.
            editor.commit();
         }
      }

      // Menu choices pass null and change the mode silently; the indicator button passes a
      // message.
      if ((toast != null) && (toast.length() > 0))
      {
         showToast(toast);
      }
   }

   /**
    * Update the appearance of the repeat indicator.
    * @param repeatMode New repeat mode.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode)
   {
      ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorView != null)
      {
         // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
         // drawable and differ only in tint.
         switch (repeatMode)
         {
            case OFF:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /** Set the repeat mode */
   private void setRepeatMode(RepeatMode repeatMode, String toast)
   {
      // Set repeat mode on the Service
      if (audioService != null)
      {
         // The service gets the mode through its setter, while the local playlist gets it through
         // its field. Both are set, so the mode holds whichever list ends up playing.
         audioService.setRepeatMode(repeatMode);
      }

      // Set repeat mode in the playlist
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE, repeatMode.name());
            // Stored synchronously, so the repeat button's next press in onClick reads this value
            // and moves on to the next mode.
            editor.commit();
         }
      }

      if ((toast != null) && (toast.length() > 0))
      {
         showToast(toast);
      }
   }

   /** Show a simple Yes/No dialog requesting confirmation */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      // The same click listener is passed twice, so the callers' listeners tell the buttons apart
      // by the which argument, as their switches on BUTTON_POSITIVE and BUTTON_NEGATIVE do.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
   }

   /** Show either the play or the pause button */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Pause shows only when the service is playing and holds this activity's list. While the
      // service plays some other list, this screen still shows Play.
      boolean isPlayingSelected = ((isPlaying) && (isPlaylistPlaying()));

      // Set the Play button
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (isPlayingSelected)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      // Set the Pause button
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlayingSelected)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /** Whether the cached file of the given URL exists */
   private boolean isCachedFilePresent(String url)
   {
      // False when there is no cache service or the URL is null or empty. Otherwise it checks
      // whether the file at the path the cache service maps the URL to exists.
      return (cacheService != null) && (url != null) && (url.length() > 0) && (new File(cacheService.getFilePath(url)).exists());
   }

   /** @return true if the URL differs from the last one which failed */
   private boolean isNewHtml(String url)
   {
      // A null URL is never new. While lastBadHtml is null, any non-null URL counts as new.
      return (url != null) && (!url.equals(lastBadHtml));
   }

   /** Ask the user to allow writing system settings */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      // The pending values must survive the trip to the system settings screen; onActivityResult
      // picks them up again.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // Opens the write-settings page for this package; the result comes back to
                  // onActivityResult under WRITE_SETTINGS_REQUEST.
                  intent.setData(Uri.parse("package:com.galrimex.lagu.pop"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;
               }
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /** Hand the playlist to the AudioService, keeping the service's current track selected */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing without a service or a new list. If the service has no list yet, the new one
      // is simply handed over.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null)
         {
            Playlist.reset();
            // The service's list is compared with the playlist field, which callers have already
            // replaced with newPlaylist.
            if (!svcPlaylist.isEqualTo((Object) playlist))
            {
               // When the service is busy with an unrelated list, the method returns before
               // setPlaylist, so loading this screen's list does not take over that playback.
               if (!svcPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // Update the current index to reflect the position of the current service item in the new list
               int newCurrentIndex = svcPlaylist.getCurrentIndex();
               // Finds where the service's current track sits in the new list. If the service's
               // own index is -1 or no longer points at its current item, the new list is searched
               // first by item and then by URL. Example: service playing track B at index 3 of the
               // old list, B now at index 5, so the new list's current index becomes 5.
               if ((newCurrentIndex == -1) || (!AudioItem.isSameTrack(svcPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())))
               {
                  AudioItem serviceCurrentItem = audioService.getCurrentItem();
                  if (serviceCurrentItem != null)
                  {
                     newCurrentIndex = newPlaylist.indexOf(serviceCurrentItem);
                     if (newCurrentIndex == -1)
                     {
                        newCurrentIndex = newPlaylist.indexOfUrl(serviceCurrentItem.url);
                     }
                  }
                  else
                  {
                     newCurrentIndex = -1;
                  }
               }
               // An index of -1 or one out of range leaves the new list's current index unchanged.
               if (newPlaylist.isValidIndex(newCurrentIndex))
               {
                  newPlaylist.setCurrentIndex(newCurrentIndex);
               }
            }
            // Copying the playback state lets row icons and the blinker show the service's real
            // state for the new list.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /** Display a toast */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         // A single Toast is created and reused, so a new message replaces the text of the one on
         // screen instead of queueing behind it.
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

   /** Apply a color theme to the music controls */
   private void applyColorTheme(int customToolbarColor)
   {
      // -1 means no custom toolbar color: the active color is derived from the theme's
      // toolbar_theme resource. If that attribute resolves to 0, activeColor keeps its previous
      // value.
      if (customToolbarColor == -1)
      {
         int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, resId));
         }
      }
      else
      {
         activeColor = customToolbarColor;
      }
      // inactiveColor falls back to the active color and is replaced by a contrast color only when
      // the toolbar theme resolves.
      inactiveColor = activeColor;
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
      }

      ImageView iv;
      TextView tv;
      iv = (ImageView) findViewById(R.id.play);
      if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      tv = (TextView) findViewById(R.id.track_title);
      if (tv != null) tv.setTextColor(activeColor);
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) tv.setTextColor(activeColor);
      iv = (ImageView) findViewById(R.id.prev);
      if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.next);
      if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Shuffle and repeat start inactive here; updateModeIndicators later tints whichever mode is
      // on.
      iv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) tv.setTextColor(activeColor);
   }

   /** Saves an item as a notification, alarm, or ringtone sound.
    * @param trackIndex The index of the item to save.
    * @param soundType A RingtoneManager sound type.
    */
   private void saveAsSound(int trackIndex, int soundType)
   {
      // Checks run in this order: external storage mounted, playlist present, valid index, not a
      // live stream, and for ringtones only, a device with phone service. Each failure shows its
      // own long toast.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            else
            {
               item = null;
            }
            if (item != null)
            {
               if (item.source.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               }
               else if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The actual saving happens in SetRingtoneService, which gets the item, the
                  // playlist folder and the RingtoneManager type; its outcome is broadcast to
                  // SetRingtoneReceiver.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", soundType);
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /** Play the specified track after loading the playlist into the AudioService */
   private void playTrackAt(int pos)
   {
      // The playlist's current index is updated even when nothing can be played, so the list
      // highlights the choice.
      if (playlist != null) playlist.setCurrentIndex(pos);
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item is read from the adapter rather than the playlist, so nothing plays before
      // refreshTrackList has installed an adapter.
      AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(pos) : null;
      if ((item != null) && (audioService != null))
      {
         // The list is pushed into the service before the start intent, so the service plays this
         // list even if it held another one.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         startIntent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", pos);
         startService(startIntent);

         // Clearing titleView makes the next updateSeekBar call find the view again and set the
         // title from the service's current title.
         titleView = null;
         // If the service is not bound yet, it is bound with the same intent, and
         // onServiceConnected then updates the seek bar.
         if (!serviceBound)
         {
            serviceBindPending = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private static String getEventName()
   {
      // Always returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /** A description of the sound's type (ringtone, notification, alarm) */
   private String getSoundTypeName(int soundType)
   {
      String qualifier;
      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            qualifier = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            qualifier = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            qualifier = getString(R.string.alarm_sound);
            break;
         default:
            // Only the three RingtoneManager types used by saveAsSound are accepted; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return qualifier;
   }

   private void setTrackTitleText(String title)
   {
      // Kept in statusText so onSaveInstanceState can restore the line after rotation, and so the
      // Stopped handling can tell whether the no-track text is showing.
      statusText = title;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   private void expandPlaylist()
   {
      // Expansion runs in the PlaylistManager service. The builder's result is handed over through
      // the static setCurrentPlaylist before the intent is sent, and the intent carries the
      // resource array IDs it expands from.
      Intent intent = new Intent("com.galrimex.lagu.pop.Audio275434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275434_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.key = "Audio275434/playlist_755048_495624_275434";
      builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Playlist newPlaylist = builder.build();
      Audio275434_PlaylistManager.setCurrentPlaylist(newPlaylist);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275434_track_files);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275434_track_titles);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275434_track_descriptions);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275434_track_types);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275434_playlist.json");
      // Asks the manager to write the expanded list to the JSON file, so the next loadPlaylistFile
      // call can read it.
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The progress indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
      // it.
      showRefreshAction();
   }

   /** Update the track list */
   private void refreshTrackList()
   {
      if (recyclerView != null)
      {
         // The adapter is created once, with this activity as all three listeners; later calls
         // only swap its playlist.
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275434));
         }
         else
         {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
               playlistAdapter.setPlaylist(playlist);
            }
         }

         // Restore the scroll position
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            // "listIndex" is the row saved by savePosition in this activity's own preferences; it
            // defaults to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // If playback was deferred until the list was loaded, play now.
         if ((pendingRefresh) && (playlist != null) && (audioService != null))
         {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Deferred playback starts only when the service is stopped, or paused on a different
            // list, so a paused session of this same list is not restarted from track 0.
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList)))
            {
               playTrackAt(0);
            }
            pendingRefresh = false;
         }
      }
   }

   /** The repeat mode (off, all, single track) */
   private RepeatMode getRepeatMode()
   {
      RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         // With preferences present this always yields a mode, OFF by default, because valueOf
         // returns a constant or throws on an unknown name. The fallbacks below apply only when
         // prefs is null.
         mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = RepeatMode.OFF;
         }
      }
      return mode;
   }

   /** The shuffle mode */
   private ShuffleMode getShuffleMode()
   {
      ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.galrimex.lagu.pop.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         // Same rule as getRepeatMode: SEQUENTIAL by default, an exception for an unknown stored
         // name, and the fallbacks only when prefs is null.
         mode = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /** Save the list position and the playback state */
   private void savePosition()
   {
      if (layoutManager != null)
      {
         // Get the first completely visible track position
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is completely visible, for example when the list is empty; 0 is stored
         // instead.
         if (listIndex == -1)
         {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
               edit.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  // Playback state and current index are stored only when a playlist exists; the
                  // list position is stored in every case.
                  edit.putString("playerState", playlist.playbackState.name());
                  edit.putInt("currentTrack", playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /** Determine whether the current playlist is playing */
   private boolean isPlaylistPlaying()
   {
      // True whenever the service holds the same playlist, whether it is playing, paused or
      // stopped. Every service-related UI decision on this screen is gated by it.
      return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /** Whether writing system settings is allowed */
   private boolean canWriteSettings()
   {
      // Below API level 23 there is no separate write-settings grant, so the check always passes.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   /** Stop blinking and show the current time */
   private void stopBlinker()
   {
      if ((blinker != null) && (currentTimeView != null))
      {
         // The view is forced visible so a stop in the middle of a blink never leaves the time
         // hidden.
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /** Check to see if this device supports phone service */
   private boolean hasPhoneService()
   {
      TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables
      // ringtone saving.
      return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /** Display the progress indicator in the options menu */
   private void showRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         // progressPending is cleared because the indicator is now shown.
         progressPending = false;
      }
      else
      {
         // The options menu hasn't been created yet. Show the indicator when it is.
         progressPending = true;
      }
   }

   /** Remove the progress indicator from the options menu */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Cleared in every case, so an indicator requested before the menu existed is not shown
      // later.
      progressPending = false;
   }

   /** Reset the seek bar and the current time */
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
      setCurrentTimeText(TIME_ZERO);
   }

   /** Update the SeekBar and times with the current playback progress */
   private void updateSeekBar()
   {
      // Looked up every time, unlike the other views, because onStop clears seekBar.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // Seeking is enabled only while the service holds this list; otherwise the bar is
         // disabled and left as it is.
         if ((audioService != null) && (isPlaylistPlaying()))
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               // The bar's maximum is the duration in the same units as positions, so progress
               // values can go straight to seekTo and TimeFormatter.
               seekBar.setMax(audioService.getDuration());
               if (titleView == null)
               {
                  setTrackTitleText(audioService.getTrackTitle());
               }
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText(TIME_ZERO);
               }
               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText(TIME_ZERO);
               }

               // Starts the once-a-second progressUpdater chain while the service is playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags count. The service seeks only if this list is playing, but the
                  // time text follows the thumb either way.
                  if ((fromUser) && (audioService != null))
                  {
                     if (isPlaylistPlaying())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.galrimex.lagu.pop.Audio275434.PlaylistManager.action.SAVE", null, this, Audio275434_PlaylistManager.class);
      intent.putExtra("com.galrimex.lagu.pop.PlaylistManager.extra.FILENAME", "Audio275434_playlist.json");
      // The list is handed over through the static setter, which the manager reads in place of an
      // intent extra.
      Audio275434_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /** Start blinking the current time */
   private void startBlinker()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /** Show the stored shuffle and repeat modes */
   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /** Handle song clicks by playing the song */
   @Override
   public final void onTrackClick(int pos)
   {
      // Negative positions, such as a row that has no adapter position, are ignored.
      if (pos >= 0)
      {
         playTrackAt(pos);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int pos)
   {
      if ((playlist != null) && (playlist.isValidIndex(pos)))
      {
         AudioItem item = playlist.getItem(pos);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // The item ID is the track position, so onContextItemSelected knows which track each
            // entry belongs to.
            menu.add(IDG_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs phone service, matching the refusal in saveAsSound.
         if ((ringtoneMenuEnabled) && (hasPhoneService()))
         {
            menu.add(IDG_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            menu.add(IDG_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            menu.add(IDG_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            menu.add(IDG_SHARE, pos, 0, R.string.audio_context_menu_share);
         }
         menu.add(IDG_PLAY, pos, 0, R.string.audio_context_menu_play);
         if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos)))
         {
            menu.add(IDG_PAUSE, pos, 0, R.string.audio_context_menu_pause);
            menu.add(IDG_STOP, pos, 0, R.string.audio_context_menu_stop);
         }
         if (audioService != null)
         {
            menu.add(IDG_RESTART_TRACK, pos, 0, R.string.audio_context_menu_restart);
         }
         if ((item != null) && (item.isDownloadable()) && (!item.source.isLive()))
         {
            menu.add(IDG_CACHE_FULLY, pos, 0, R.string.audio_context_menu_download_and_play);
            menu.add(IDG_CACHE_PARTIALLY, pos, 0, R.string.audio_context_menu_download);
            menu.add(IDG_PLAY_START, pos, 0, R.string.audio_context_menu_play_download);
            if (cacheService != null)
            {
               menu.add(IDG_CACHE_TOGGLE, pos, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(IDG_CACHE_DELETE, pos, 0, R.string.audio_context_menu_delete_download);
         }
      }
   }

   /** @return the label which this activity uses for analytics. */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio275434_activity_title);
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
      String[] array = getResources().getStringArray(R.array.activity_000_classes);
      return array;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.check(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_REQUEST)
      {
         // The resultCode from the settings screen is not used; the grant is checked again
         // directly.
         if (canWriteSettings())
         {
            // Continue with the pending request
            if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
            {
               requestStorageThenSave(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /** Handle button clicks */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            // Start playing
            if (audioService != null)
            {
               // Pushes this list into the service before starting, so Play switches the service
               // to this list if it was playing another.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Resumes at the playlist's current index, or 0 when there is no playlist.
               intent.putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // Skip to previous track
            if (isPlaylistPlaying())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            // Skip to next track
            if (isPlaylistPlaying())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.advance(AdvanceReason.MANUAL);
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
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the stored mode.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;
      int groupId = item.getGroupId();
      // Every custom entry uses the track position as its item ID, so -1 marks a foreign item and
      // is passed to super.
      int trackIndex = item.getItemId();
      if (trackIndex != -1)
      {
         switch (groupId)
         {
            case IDG_RINGTONE:
               // Write Settings is needed to set ringtones.
               if (ringtoneMenuEnabled)
               {
                  // The write-settings grant is checked first. Only after it is held does the flow
                  // go on to the storage permission and the save.
                  if (canWriteSettings())
                  {
                     requestStorageThenSave(REQUEST_SET_RINGTONE, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                  }
               }
               break;
            case IDG_NOTIFICATION:
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStorageThenSave(REQUEST_SET_NOTIFICATION, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                  }
               }
               break;
            case IDG_ALARM:
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStorageThenSave(REQUEST_SET_ALARM, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                  }
               }
               break;
            case IDG_SHARE:
               if (shareMenuEnabled)
               {
                  Intent intent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null)
                     {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        String headText = nowPlaying;
                        // Falls back to a "listening to" line with the station name when the built
                        // text is empty.
                        if (headText.length() == 0)
                        {
                           headText = getString(R.string.listening_to, AppNameResolver.getAppName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, headText);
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
            case IDG_TRACK_INFO:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     boolean isLive = audioItem.source.isLive();
                     // Recording the item lets onPrepareDialog pick it up and start the fetch, and
                     // lets onSaveInstanceState keep it across a restart.
                     gettingTrackInfo = audioItem;
                     showDialog(IDD_GETTING_TRACK_INFO);
                  }
               }
               break;
            case IDG_CACHE_FULLY:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()))
                  {
                     if (cacheService != null)
                     {
                        // Fully caching passes true as the third argument, and the fallback intent
                        // sets AUTOPLAY true; the partial case below passes false for both.
                        cacheService.download(audioItem.url, false, true);
                     }
                     else
                     {
                        // Without a bound cache service the request goes through an intent to
                        // AudioCacheService.
                        Intent intent = new Intent("com.galrimex.lagu.pop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galrimex.lagu.pop.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            case IDG_CACHE_PARTIALLY:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()))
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
            case IDG_CACHE_TOGGLE:
               if ((playlist != null) && (cacheService != null))
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.url);
                  }
               }
               break;
            case IDG_PLAY:
               playTrackAt(trackIndex);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case IDG_PLAY_START:
               playTrackAt(trackIndex);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case IDG_PAUSE:
               // Pause and stop apply only when the service holds this list and the chosen track
               // is playable.
               if ((audioService != null) && (playlist != null)
                     && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case IDG_STOP:
               if ((audioService != null) && (playlist != null)
                     && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            case IDG_RESTART_TRACK:
               if ((audioService != null) && (playlist != null))
               {
                  boolean notify;
                  // When this list is in the service, the service seeks to 0 and the cached
                  // progress for the track is reset too; otherwise only the cached progress is
                  // reset. The rows are redrawn only if something changed.
                  if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     }
                     notify = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     notify = true;
                  }
                  else
                  {
                     notify = false;
                  }
                  if (notify)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case IDG_CACHE_DELETE:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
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
            default:
               handled = false;
               break;
         }
      }
      else
      {
         handled = false;
      }

      if (!handled)
      {
         // Anything not handled here goes to the superclass.
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio275434_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated layout keep its own ID, so onToolbarSwatchReady can find it as
         // R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Wire up event handlers
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The views below assume the content view set by the superclass contains R.id.recycler;
      // recyclerView is used without null checks later.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Get the station ID
      if (stationId == -1) stationId = AppNameResolver.getAppNameResId(this);

      // Restore the state after early termination
      boolean showGettingInfo;
      // Restores the track info dialog state, the status line and the refresh-indicator flags.
      // showGettingInfo is true when an info fetch or dialog was live.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         showGettingInfo = (gettingTrackInfo != null) || (showingTrackInfo);
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitleText(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         showGettingInfo = false;
      }

      pendingRefresh = false;

      // The playlist is started only when the manager is idle; if it is busy, its broadcast will
      // deliver the list.
      if (!Audio275434_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio275434_track_types, R.array.Audio275434_track_files);
         if (playlistExpandable)
         {
            // Load the playlist from its .json file, if possible
            needRefreshAction = true;
            // While a track info dialog is being restored, 0 is sent as the maximum file age
            // instead of ONE_DAY.
            boolean ignoreCacheAge = ((showingTrackInfo) || (showGettingInfo));
            loadPlaylistFile((ignoreCacheAge) ? 0 : ONE_DAY);
         }
         else
         {
            // Construct the playlist from resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio275434/playlist_755048_495624_275434";
            Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio275434_track_files, R.array.Audio275434_track_titles, R.array.Audio275434_track_descriptions, R.array.Audio275434_track_types);
            builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshTrackList();
         }
      }
      else
      {
         // The PlaylistManager is working. Wait for it to report back.
         if (savedInstanceState == null)
         {
            // Recomputed only on a fresh start; after a restart the saved bundle values already
            // hold.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275434_track_types, R.array.Audio275434_track_files);
         }
         if (Audio275434_PlaylistManager.isExpanding(this)) showRefreshAction();
      }

      // The hardware volume keys control music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }

      // Applies the theme-derived colors now; onToolbarSwatchReady may replace them with custom
      // ones later.
      applyColorTheme(-1);
   }

   /** Create the track info dialogs */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case IDD_TRACK_INFO:
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll offset from.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by its button or by cancel clears the flag, so it is
                        // not re-shown after a restart.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         case IDD_GETTING_TRACK_INFO:
         {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog stops the running info task and forgets the
                  // item; if no task is running, nothing happens.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(IDD_GETTING_TRACK_INFO);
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

   /** Create the options menu */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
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

      // The refresh item stays only for expandable playlists, and a progress indicator requested
      // before the menu existed is shown now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
         {
            showRefreshAction();
         }
      }
      else
      {
         // Refresh isn't needed. Remove it from the options menu.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Cancel any running tasks
      if (trackInfoTask != null)
      {
         // The running info task is cancelled so its result is not delivered to a destroyed
         // activity.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;
      // Cleared so later code reading audioService no longer reaches the service through this
      // activity.
      audioService = null;
   }

   /** Handle Options menu item selection events. */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      int menuId = item.getItemId();

      if (menuId == R.id.goto_current_track)
      {
         // This item always answers with the "no current track" toast.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      }
      else if (menuId == R.id.refresh)
      {
         // Save the position and rebuild the playlist
         savePosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
      }
      else if (menuId == R.id.repeat_mode_all)
      {
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      }
      else if (menuId == R.id.repeat_mode_off)
      {
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
      }
      else if (menuId == R.id.repeat_mode_single)
      {
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      }
      else if (menuId == R.id.share)
      {
         String nowPlaying = "";
         // Prefers the service's current title, skipping the no-track placeholder and adding the
         // URL for remote items; otherwise uses the local current item; finally the station name.
         if ((audioService != null) && (audioService.hasTrack()))
         {
            String currentTitle = audioService.getTrackTitle();
            if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track))))
            {
               nowPlaying = getString(R.string.listening_to, currentTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && (currentItem.showsUrl()))
            {
               if (nowPlaying.length() > 0)
               {
                  nowPlaying += " ";
               }
               nowPlaying += currentItem.url;
            }
         }
         else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
         {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
         }
         String headText = nowPlaying;
         if (headText.length() == 0)
         {
            headText = getString(R.string.listening_to, AppNameResolver.getAppName(this, stationId));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, headText);
         startActivity(intent);

         handled = true;
      }
      else if (menuId == R.id.shuffle_mode_off)
      {
         setShuffleMode(ShuffleMode.SEQUENTIAL, null);
         // handled stays false, so the shuffle items are also passed to the superclass.
         handled = false;
      }
      else if (menuId == R.id.shuffle_mode_on)
      {
         setShuffleMode(ShuffleMode.SHUFFLE, null);
         handled = false;
      }
      else if (menuId == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         handled = true;
      }

      return (handled) || (super.onOptionsItemSelected(item));
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saving in onPause records the list position and playback state before the activity may be
      // killed.
      savePosition();
      retainingInstance = false;
   }

   /** Fill in or start the track info dialogs before showing */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case IDD_TRACK_INFO:
            // The fields are filled only while showingTrackInfo is set, which showTrackInfo and
            // the saved bundle guarantee.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
               TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (tv != null)
               {
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  {
                     tv.setText(trackInfoTitle);
                  }
                  else
                  {
                     tv.setText(getString(R.string.track_has_no_title));
                  }
               }
               // Artist Name
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Each section has a heading, a line and a text view; all three are hidden together
               // when the field is empty.
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                  if (tvArtist != null)
                  {
                     tvArtist.setText(trackInfoArtist);
                     tvArtist.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                  if (artistLine != null) artistLine.setVisibility(View.GONE);
                  if (tvArtist != null) tvArtist.setVisibility(View.GONE);
               }

               // Album Name
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                  if (tvAlbum != null)
                  {
                     tvAlbum.setText(trackInfoAlbum);
                     tvAlbum.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                  if (albumLine != null) albumLine.setVisibility(View.GONE);
                  if (tvAlbum != null) tvAlbum.setVisibility(View.GONE);
               }

               // Year
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if (tvYear != null)
                  {
                     tvYear.setText(trackInfoYear);
                     tvYear.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if (yearLine != null) yearLine.setVisibility(View.GONE);
                  if (tvYear != null) tvYear.setVisibility(View.GONE);
               }

               // Shoutcast Metadata
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                  if (tvShoutcast != null)
                  {
                     tvShoutcast.setText(trackInfoShoutcast);
                     tvShoutcast.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                  if (tvShoutcast != null) tvShoutcast.setVisibility(View.GONE);
               }

               // Track description
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                  if (tvDescription != null)
                  {
                     tvDescription.setText(trackInfoDescription);
                     tvDescription.setVisibility(View.VISIBLE);
                     final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollview != null)
                     {
                        // The scroll is posted so it runs after the view has been laid out, when
                        // scrollTo can reach the saved offset.
                        scrollview.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollview.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                  if (tvDescription != null) tvDescription.setVisibility(View.GONE);
               }
            }
            break;
         case IDD_GETTING_TRACK_INFO:
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
               // Live streams are queried with HtmlFetchTask, unless the URL equals
               // lastBadHtml; then empty info is shown at once without a network call.
               if (audioItem.source.isLive())
               {
                  if (isNewHtml(audioItem.url))
                  {
                     gettingTrackInfo = audioItem;
                     HtmlFetchTask.Callback listener = new Audio275434$16(this, audioItem);
                     HtmlFetchTask task = new HtmlFetchTask(listener);
                     trackInfoTask = task;
                     task.execute(new String[]{audioItem.url});
                  }
                  else
                  {
                     showTrackInfo(audioItem, TrackResult.empty());
                  }
               }
               else
               {
                  gettingTrackInfo = audioItem;
                  TrackInfoCallback listener = new Audio275434$17(this, audioItem);
                  // Asset tracks are opened from the assets folder as playlist.folder/url, or just
                  // url when the folder is null or empty, and read by AssetInfoTask.
                  if (audioItem.isAsset())
                  {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     trackInfoTask = task;
                     try
                     {
                        String urlFile = audioItem.url;
                        String folderName = (playlist != null) ? playlist.folder : null;
                        String path = ((folderName != null) && (!"".equals(folderName))) ? folderName + "/" + urlFile : urlFile;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch (IOException e)
                     {
                        // When the asset cannot be opened, the task is dropped and empty info is
                        // shown, so the progress dialog does not stay open.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null)
                        {
                           handler.post(new Audio275434$18(this, audioItem));
                        }
                     }
                  }
                  else
                  {
                     // Any other track is queried from its URL with UrlInfoTask.
                     UrlInfoTask task = new UrlInfoTask(listener);
                     trackInfoTask = task;
                     task.execute(new String[]{audioItem.url});
                  }
               }
            }
            else if (handler != null)
            {
               // Without an item there is nothing to fetch, so the progress dialog is removed in a
               // post that runs after this prepare call has returned.
               handler.post(new Audio275434$19(this));
            }
            break;
         default:
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Highlight the current shuffle mode
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
         if (shuffleMenu != null)
         {
            // Checks the submenu entry matching the stored mode each time the menu opens.
            int currentMode = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem currentItem = shuffleMenu.findItem(currentMode);
            if (currentItem != null)
            {
               currentItem.setChecked(true);
            }
         }
      }
      // Highlight the current repeat mode
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu repeatMenu = repeatMenuItem.getSubMenu();
         if (repeatMenu != null)
         {
            int currentMode;
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case OFF:
                  currentMode = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  currentMode = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  currentMode = R.id.repeat_mode_all;
                  break;
               default:
                  currentMode = R.id.repeat_mode_off;
                  break;
            }
            MenuItem currentItem = repeatMenu.findItem(currentMode);
            if (currentItem != null)
            {
               currentItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_SET_RINGTONE:
            // Only a granted first result saves; the track comes from pendingTrackIndex, because
            // the callback does not carry it.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_SET_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_SET_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared in every case, denial and foreign codes included, so a stale request cannot run
      // later.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed on restart: re-expanded if the manager's last
      // status was EXPANDED, reloaded if SAVED, and left alone otherwise.
      if (playlistExpandable)
      {
         AdManager.refresh();

         // Rebuild the playlist if it was expanded, or reload it if it was saved
         PlaylistStatus status = Audio275434_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistFile(ONE_DAY);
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
      // The flag goes up during a configuration change and back down in onPause.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Save info about the "get track info" task (for configuration changes)
      if (gettingTrackInfo != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is open, and onCreate restores it
      // with 0 as the default.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null)
         {
            trackInfoScrollY = scrollview.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Keys here must match those read in onCreate, including "LastBad7Html".
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Update playback type
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the AudioService
      if ((!serviceBound) && (!serviceBindPending))
      {
         serviceBindPending = true;
         final Intent startIntent = new Intent("com.galrimex.lagu.pop.audio.action.START", null, this, AudioService.class);
         // Binding with a START intent and PLAYER_TYPE 0; the same extra is sent by the Play
         // button.
         startIntent.putExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Set up broadcast listeners
      if (audioReceiver == null)
      {
         IntentFilter iFilter = new IntentFilter("com.galrimex.lagu.pop.broadcast.STATE_CHANGED");
         iFilter.addAction("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED");
         iFilter.addAction("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED");
         iFilter.addAction("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED");
         iFilter.addAction("com.galrimex.lagu.pop.broadcast.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            registerReceiver(audioReceiver, iFilter);
         }
      }

      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.galrimex.lagu.pop.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         registerReceiver(cacheReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galrimex.lagu.pop.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter iFilter = new IntentFilter("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_LOADED");
         iFilter.addAction("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         iFilter.addAction("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_SAVED");
         iFilter.addAction("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         iFilter.addAction("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, iFilter);
         }
      }

      // Show playback progress
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The list is saved unless the manager is already saving or expanding it.
      if ((playlistExpandable) && (!Audio275434_PlaylistManager.isSavingOrExpanding(this)))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (blinker != null)
      {
         blinker.stop();
      }
      if (currentTimeView != null)
      {
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // Unbind from the AudioService
      if (serviceBindPending)
      {
         // Unbinding does not stop playback started with startService; the service keeps running.
         unbindService(audioConnection);
         unbindService(cacheConnection);
         cacheBound = false;
         serviceBound = false;
         serviceBindPending = false;
      }

      if (audioReceiver != null)
      {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (cacheReceiver != null)
      {
         unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Forget any views, so the screen can be rebuilt later, if needed.
      titleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /** Apply custom color theme */
   @Override
   protected void onToolbarSwatchReady(int customWindowColor, int customToolbarColor)
   {
      // -1 means no custom color. A custom window color paints the music controls background; the
      // toolbar color goes to applyColorTheme either way.
      if (customWindowColor != -1)
      {
         toolbarColor = customWindowColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyColorTheme(customToolbarColor);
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

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Both results of SetRingtoneService are received and ignored.
         if ("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // Nothing to do
         }
         else if ("com.galrimex.lagu.pop.SetRingtoneService.ERROR".equals(action))
         {
            // Nothing to do
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced: true when the service has no list or holds the
            // same list as the old local one.
            boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
            RepeatMode currentRepeatMode = getRepeatMode();
            ShuffleMode currentShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio275434_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               // The stored modes override whatever the loaded file held.
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateModeIndicators();
               // A loaded list is written back at once through the manager.
               savePlaylist();
               if (samePlaylist)
               {
                  // When the service was on this list, it gets the new instance so both sides
                  // share one object.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // Resume blinking if the loaded playlist is the paused one
               if ((audioService != null) && (isPlaylistPlaying())
                     && (audioService.getPlaybackState() == PlaybackState.Paused))
               {
                  startBlinker();
               }
            }
         }
         else if ("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // There is no playlist file or the file is too old. Expand the playlist
            expandPlaylist();
         }
         else if ("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because expansion
            // was requested with SAVE_AFTER_EXPANDING, and the progress indicator is hidden
            // afterwards.
            boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
            RepeatMode currentRepeatMode = getRepeatMode();
            ShuffleMode currentShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio275434_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateModeIndicators();
               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();
         }
         else if ("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Do nothing
         }
         else if ("com.galrimex.lagu.pop.Audio275434.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws for an unknown status name; only ERROR_EXPANDING has any effect,
               // hiding the indicator.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // A download asked for with autoplay plays its track once the file is in the cache.
         if ((playlist != null) && (intent.getBooleanExtra("com.galrimex.lagu.pop.extra.AUTOPLAY", false)))
         {
            int trackIndex = playlist.indexOfUrl(intent.getStringExtra("com.galrimex.lagu.pop.extra.FROM_URI"));
            if (trackIndex >= 0)
            {
               playTrackAt(trackIndex);
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Only process broadcasts if the service plays this list
         if (isPlaylistPlaying())
         {
            if ("com.galrimex.lagu.pop.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString = intent.getStringExtra("com.galrimex.lagu.pop.extra.STATE");
               intent.getIntExtra("com.galrimex.lagu.pop.extra.PLAYER_TYPE", 0);

               switch (PlaybackState.valueOf(stateString))
               {
                  // Preparing shows the new title, the pause button and a zeroed time.
                  case Preparing:
                     if (audioService != null) setTrackTitleText(audioService.getTrackTitle());
                     updatePlayPauseButtons(true);
                     stopBlinker();
                     if (seekBar != null) seekBar.setProgress(0);
                     setCurrentTimeText(TIME_ZERO);
                     break;
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     stopBlinker();
                     // On stop, the title is cleared unless it already shows the no-track text.
                     if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                     {
                        setTrackTitleText("");
                     }
                     break;
                  case Playing:
                     // Playing restarts the seek bar and its once-a-second updater.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinker();
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinker();
                     break;
                  default:
                     break;
               }

               // Refresh the list row icons
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // Rows are redrawn after every state change so the play and pause icons follow the
               // service.
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.galrimex.lagu.pop.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // The position defaults to 0 when the extra is missing.
                  int seekProgress = intent.getIntExtra("com.galrimex.lagu.pop.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekProgress);
                  setCurrentTimeText(TimeFormatter.format(seekProgress));
               }
            }
            else if ("com.galrimex.lagu.pop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String title = intent.getStringExtra("com.galrimex.lagu.pop.extra.NOW_PLAYING_TEXT");
               // An empty text shows the no-track string; while the service is stopped and another
               // title is showing, the line is blanked instead.
               if ((title == null) || (title.length() == 0))
               {
                  title = getString(R.string.no_track);
               }
               else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)
                     && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
               {
                  title = "";
               }
               setTrackTitleText(title);
            }
            else if ("com.galrimex.lagu.pop.broadcast.TRACK_CHANGED".equals(action))
            {
               // Ignored
            }
            else if ("com.galrimex.lagu.pop.broadcast.ERROR".equals(action))
            {
               String err = intent.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE");
               // An error message replaces the title line; a null message leaves it unchanged.
               if (err != null) setTrackTitleText(err);
            }
         }
      }
   }

   /**
    * Updates the cache status of the playlist items in the background, then refreshes the list.
    */
   final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Must be assigned before execute, because every callback dereferences it.
       */
      Audio275434 activity;

      @Override
      protected final Boolean doInBackground(Void... params)
      {
         boolean updated;
         final Playlist playlist = activity.playlist;

         // Without a playlist or a cache service nothing is checked and false is returned.
         if ((playlist != null) && (activity.cacheService != null))
         {
            boolean autoDeleteFiles = CacheSettings.isCacheEnabled();
            boolean autoDownloadFiles = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean isPlaylistPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service holds another list, AudioItem.empty() is compared instead; every
               // use of isCurrent is paired with isPlaylistPlaying, which is then false, so the
               // comparison has no effect.
               AudioItem currentCacheItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = playlist.size();
               updated = false;
               // isCancelled is checked on every iteration, so onStop's cancel(true) ends the scan
               // between items.
               for (int i = 0; (i < size) && (!isCancelled()); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;
                     boolean isCurrent = item.isSameTrack(currentCacheItem);

                     if (activity.cacheService.contains(url))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // Clear the "saved" flag unless the saved file is known to be present
                        if ((cacheItem.saved) && (!((autoDeleteFiles) && (activity.isCachedFilePresent(url)))))
                        {
                           activity.cacheService.setSaved(url, false);
                           updated = true;
                        }

                        CacheState cacheInfo = cacheItem.state;
                        // With auto-download on, queued items that are cacheable and not live
                        // begin a partial download.
                        if ((autoDownloadFiles) && (cacheInfo == CacheState.QUEUED))
                        {
                           if ((item.isDownloadable()) && (!item.source.isLive()))
                           {
                              activity.cacheService.download(item.url, false, false);
                           }
                        }
                        else if (((cacheInfo == CacheState.PLAYING) || (cacheInfo == CacheState.STREAMING)) && ((!isPlaylistPlaying) || (!isCurrent)))
                        {
                           // Mark this file as not being played
                           activity.cacheService.setStatus(url, CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // Update the status of the current item from the audio service
                     if ((isPlaylistPlaying) && (isCurrent))
                     {
                        // The current item's state is then taken from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service changes
                        // nothing.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(url, CacheState.STREAMING);
                              updated = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(url, CacheState.PLAYING);
                              updated = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(url, CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the saved-flag check runs.
               int size = playlist.size();
               updated = false;
               for (int i = 0; (i < size) && (!isCancelled()); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;
                     if ((activity.cacheService.contains(url)) && (activity.cacheService.getItem(url).saved)
                           && (!((autoDeleteFiles) && (activity.isCachedFilePresent(url)))))
                     {
                        activity.cacheService.setSaved(url, false);
                        updated = true;
                     }
                  }
               }
            }
         }
         else
         {
            updated = false;
         }

         // True only when some cache entry was changed, which decides whether onPostExecute
         // redraws.
         return updated;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean result)
      {
         // The rows are redrawn only for a finished, uncancelled task that changed something.
         if ((!isCancelled()) && (result) && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
