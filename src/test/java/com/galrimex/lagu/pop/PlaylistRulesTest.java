/*
 * Checks the Playlist rules that the player screens rely on. three() builds an asset, a URL and a
 * stream track through PlaylistExpander. The tests trace advance and previous under each repeat
 * and shuffle mode, and save a playlist and load it back. They also check what happens when a
 * saved file is missing or broken, and check that AudioService moves on when a track completes and
 * stops when a track cannot be opened.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playlist rules the player jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();
    /**
     * The .m3u files under this address are read while the expander builds, so the tests that use
     * them need the MUSIC host running.
     */
    private static final String HOST = "http://localhost:8370/272327/";

    private static Playlist three() {
        // An empty description array is accepted. The type strings decide each track's source.
        return new Playlist.PlaylistExpander("id", "t").addTracks(new String[]{"a.wav", HOST + "song.wav", HOST + "radio.wav"},
                new String[]{"A", "B", "C"}, new String[0], new String[]{"asset", "url", "stream"}).build();
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist p = three();
        // A new playlist sits before its first track, so one manual advance gives 0. previous from
        // 0 wraps to 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // At the last track with repeat off, completion returns false, but a manual advance still
        // wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 0 on completion. ALL_TRACKS wraps from 2 to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // After shuffling from index 1, three manual advances visit all three tracks and come back
        // to 1. The shuffled order is a full cycle through the current track.
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            seen.add(p.getCurrentIndex());
            p.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, seen.size());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void expanderAndLoaderRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // " Playlist ", padded and capitalised, still counts as a playlist type. Its list file
        // adds two tracks, for three in all. Item 2 takes its URL and title from the list and its
        // description from the entry.
        Playlist p = new Playlist.PlaylistExpander("Audio1/list", "List").addTracks(
                new String[]{HOST + "radio.wav", HOST + "list.m3u"}, new String[]{"Radio", "List"},
                new String[]{"live", "from list"}, new String[]{"stream", " Playlist "}).build();
        assertEquals(3, p.size());
        assertTrue(p.getItem(0).source.isLive());
        assertEquals(HOST + "extra2.wav", p.getItem(2).url);
        assertEquals("Lagu Tambahan Dua", p.getItem(2).title);
        assertEquals("from list", p.getItem(2).description);
        assertTrue(p.getItem(2).isDownloadable());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The current index and the repeat mode are saved with the tracks and come back on load,
        // along with the live source of item 0.
        new Playlist.PlaylistLoader(p).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist back = loader.toPlaylist(context);
        assertTrue(back.isSamePlaylist(p));
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertTrue(back.getItem(0).source.isLive());

        // A list file that cannot be fetched makes build return null instead of an empty playlist.
        assertNull(new Playlist.PlaylistExpander("x", "x").addTracks(new String[]{HOST + "missing.m3u"},
                new String[0], new String[0], new String[]{"playlist"}).build());
        // A list entry keeps its query string in the track URL.
        assertEquals(HOST + "extra.wav?dari=daftar", new Playlist.PlaylistExpander("x", "x").addTracks(
                new String[]{HOST + "query.m3u"}, new String[0], new String[0], new String[]{"playlist"}).build()
                .getItem(0).url);
    }

    @Test
    public void missingOrBrokenSavedPlaylistFallsBackToExpanding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file throws FileNotFoundException, which the playlist managers report as
            // NOT_FOUND.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }
        // For Audio272327, unreadable JSON leads to expanding again, with five items in the list.
        try (FileOutputStream out = context.openFileOutput("Audio272327_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{broken".getBytes("UTF-8"));
        }
        AppHost host = new AppHost();
        Audio272327 screen = Robolectric.buildActivity(Audio272327.class).setup().get();
        host.run();
        assertTrue(host.delivered.toString(), host.delivered.toString().contains("EXPAND"));
        assertEquals(5, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // For Audio274949, unreadable JSON gives a PLAYLIST_NOT_LOADED broadcast with status
        // ERROR_LOADING.
        try (FileOutputStream out = context.openFileOutput("Audio274949_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{broken".getBytes("UTF-8"));
        }
        Robolectric.buildActivity(Audio274949.class).setup();
        host.run();
        Intent notLoaded = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.galrimex.lagu.pop.Audio274949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"))
                .findFirst().get();
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra("com.galrimex.lagu.pop.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void serviceAdvancesOnCompletionAndStopsOnError() {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        Playlist p = three();
        service.setPlaylist(p);
        // song.wav gets a 1000 ms duration. After 1100 ms it has completed, play moves to index 2,
        // the live stream, and the stream reports a duration of -1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "song.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction()).setClass(service, AudioService.class)
                .putExtra("com.galrimex.lagu.pop.extra.TRACK_INDEX", 1));
        host.run();
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(-1, service.getDuration());

        // Makes song.wav fail to open. From index 0, NEXT moves to index 1, which is song.wav, so
        // the service stops and broadcasts the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "song.wav"), new IOException("gone"));
        service.getPlaylist().setCurrentIndex(0);
        RuntimeEnvironment.getApplication().startService(new Intent(service.getNextAction()).setClass(service, AudioService.class));
        host.run();
        assertTrue(service.isStopped());
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("broadcast.ERROR")).findFirst().get();
        assertEquals("gone", error.getStringExtra("com.galrimex.lagu.pop.extra.ERROR_MESSAGE"));
    }
}
