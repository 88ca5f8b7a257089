/*
 * Plays one playlist at a time through a single MediaPlayer that is rebuilt for every track.
 * Screens bind to reach this instance, hand over their Playlist with setPlaylist, and then drive
 * it with start intents whose actions onStartCommand turns into play, resume, pause, stop,
 * previous and next. play() releases the old player, moves the playlist's current index,
 * broadcasts the track and title, and prepares asynchronously. onPrepared then starts playback,
 * onCompletion moves on through the playlist, and onError stops. Every state change goes through
 * setState, which copies it into the playlist and broadcasts it inside this app's package.
 */
package com.galrimex.lagu.pop;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the playlist of the audio screen that bound it, through MediaPlayer. The screens send the
 * actions of the get...Action() methods and read the state, position, track and error broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared. Stopped is the state before the first track
     * and after stop(), fail() or the end of the playlist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.galrimex.lagu.pop.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Read by ACTION_PLAY. A missing or negative value means the current track, or the first track
     * when none is current.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Sent with every state broadcast; its value is always PlayerType.STREAM's ordinal.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    /**
     * Carries the message extra, and is always followed by a Stopped state broadcast because
     * fail() calls stop().
     */
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The track that setAutoPlay(true) starts from when the next playlist is set. */
    public int startIndex;
    /**
     * Read only by setPlaylist: when true, handing over a non-empty playlist starts startIndex at
     * once.
     */
    private boolean autoPlay;
    /**
     * The screen's own object, not a copy, so index and mode changes made here are seen by the
     * screen and the other way round.
     */
    private Playlist playlist;
    /**
     * Used only while no playlist is set. Once one is set, the repeat-mode getter and setter use
     * the playlist's field, and this value is not carried over.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null before the first play and after release(); a new instance is made for each track.
     */
    private MediaPlayer player;
    /**
     * True from onPrepared until release(). It guards getPosition and getDuration, because
     * MediaPlayer only reports a position and duration once it is prepared.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service outlives its last client while a track is preparing, playing or paused, so
        // audio continues after the screen closes; it ends itself only when stopped.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // For example, with no index extra and a current index of -1 (nothing played yet),
            // Math.max below turns it into 0, the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null) {
                if (index < 0) {
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                // Resuming needs the same track and a paused player. That player is restarted
                // where it stopped, while play() would rebuild it and start the track from the
                // beginning.
                if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause works only from Playing; a request during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.size() > 0) {
            // A MANUAL advance wraps past the last track even with repeat off, and it ignores
            // ONE_TRACK.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's own playlist object; plays startIndex at once when auto-play is on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            // startIndex goes straight to play(). An out-of-range value leaves the current index
            // unchanged, so the current item is replayed, or nothing plays when none is current.
            if (autoPlay && playlist.size() > 0) {
                play(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        // Also asks the MediaPlayer, so the result is false whenever the player reports it is not
        // playing, even though state says Playing.
        return state == PlaybackState.Playing && player != null && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // After a stop the playlist keeps its current index, so a current item alone does not
        // count as a track; Stopped is excluded.
        return getCurrentItem() != null && state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Every non-asset track counts, including a URL track that play() opened from its cached
        // file.
        return hasTrack() && !getCurrentItem().isAsset();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // An empty title falls back to the track's URL.
        return item.title.length() > 0 ? item.title : item.url;
    }

    /** Milliseconds played, or -1 while no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        // A live source always reports -1, whatever the player says.
        int duration = prepared && !getCurrentItem().source.isLive() ? player.getDuration() : -1;
        // A zero or negative duration from the player also becomes -1, so callers only ever see a
        // positive length or -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        // A positive duration is required, so seekTo is ignored for live streams and for tracks
        // that are not yet prepared.
        if (hasTrack() && getDuration() > 0) {
            player.seekTo(ms);
            // The broadcast carries the requested milliseconds, not the position the player
            // reaches.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        } else {
            repeatMode = mode;
        }
    }

    private void play(int index) {
        // The previous player is released first, so the old track stops even if the index turns
        // out to have no item.
        release();
        // An invalid index is ignored here, which leaves the current track selected.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Listeners get the new track and title before the Preparing state.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // A non-empty folder is joined with "/"; for example, folder "songs" and url
                // "a.mp3" open the asset "songs/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                try {
                    // Offset and length are passed because an asset descriptor can point into a
                    // larger packaged file.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns;
                    // finally closes it on failure too.
                    afd.close();
                }
            } else {
                // A file at the cache path for this URL is played locally when it exists;
                // otherwise the URL is streamed.
                File cached = new File(new AudioCacheMap().createPath(item.url));
                player.setDataSource(cached.exists() ? cached.getPath() : item.url);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            // Any setup failure is broadcast and stops the service state; String.valueOf turns a
            // null message into "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        // prepared is cleared before the release, so getPosition never asks a released player for
        // its position.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // The error broadcast goes out before stop() sends the Stopped state.
        send(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        stop();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the shared playlist's playbackState in step, so screens that read the playlist
            // see the same state.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app; the default category lets filters
        // that list it match.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before the Playing broadcast, so listeners that query the position then
        // get real values.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // On a COMPLETED advance, ONE_TRACK keeps the index so the same track replays, ALL_TRACKS
        // wraps to the start, and OFF returns false after the last track, which stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }
}
