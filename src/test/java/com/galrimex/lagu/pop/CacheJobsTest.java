/*
 * Runs the offline-cache jobs of the track menu on every screen that Screens.all lists: download,
 * play controls, download-and-play, cancel, delete, refusal of HTML, and keeping the cache across
 * a reopening. Before each test the media player shadow is told to record every data source it is
 * given, the cache service is started through the host, the screen is built, and the first
 * downloadable row is found. Tests act through trackMenu, which long-presses that row and taps an
 * entry by its label, then wait on the cache service's status with host.await.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The offline-cache jobs on every joined screen, through the screen's track menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest {
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private int row;
    private String url;
    /**
     * Every data source the media player shadow is asked about, in order; the last entry shows
     * what the player was given most recently.
     */
    private final List<DataSource> played = new ArrayList<DataSource>();

    public CacheJobsTest(Class<? extends Activity> screen, String number) {
        this.screen = screen;
    }

    @Before
    public void open() {
        host = new AppHost();
        // Records each source and reports a track of AppHost.TRACK_MS milliseconds with no
        // preparation delay, so the shadow player can prepare any source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
        });
        cache = host.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // row stops at the first downloadable item, and url keeps that item's address for the
        // cache lookups.
        for (row = 0; !adapter.getItem(row).isDownloadable(); row++) {
        }
        url = adapter.getItem(row).url;
    }

    private RecyclerView list() {
        return AppHost.list(activity);
    }

    /** Long-presses the row and taps the menu entry with this label. */
    private void trackMenu(int label) {
        list().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = activity.getString(label);
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        // Reached only when no entry has the label, so a missing menu item fails the test by name.
        throw new AssertionError(text + " not in the track menu");
    }

    private void download() throws InterruptedException {
        trackMenu(R.string.audio_context_menu_download);
        // A download ends when the cache service reports DOWNLOADED for the row's URL.
        host.await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndPlaysFromIt() throws Exception {
        download();
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.isCached(url));
        // The file must lie under the service's cache directory, not merely exist somewhere.
        assertTrue(file.exists() && file.getPath().startsWith(cache.getCacheDirectory()));
        list().getChildAt(row).performClick();
        host.run();
        // After the download, tapping the row must play the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    }

    @Test
    public void trackMenuPlaysPausesRestartsAndStopsItsRow() throws Exception {
        AudioService player = host.service(AudioService.class);
        trackMenu(R.string.audio_context_menu_play);
        host.await(() -> player.isPlaying());
        assertEquals(row, player.getPlaylist().getCurrentIndex());
        // Seeking to 5000 ms first means the 0 position after restart shows a real jump back.
        player.seekTo(5000);
        trackMenu(R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        trackMenu(R.string.audio_context_menu_restart);
        assertEquals(0, player.getPosition());
        trackMenu(R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        trackMenu(R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        host.await(() -> player.isPlaying());
        assertEquals(row, player.getPlaylist().getCurrentIndex());
        // The last data source given to the player must be the cached file.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), played.get(played.size() - 1));
    }

    @Test
    public void runningDownloadCanBeCancelled() throws Exception {
        // A local server that sends 400 blocks of 1024 bytes, 25 ms apart, so the download lasts
        // about ten seconds, long enough to be cancelled while DOWNLOADING.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 4);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++, Thread.sleep(25)) {
                    out.write(new byte[1024]);
                    out.flush();
                }
            } catch (Exception e) {
                // the client hung up
            }
        });
        slow.start();
        try {
            url = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
            ((PlaylistAdapter) list().getAdapter()).getItem(row).url = url;
            trackMenu(R.string.audio_context_menu_download);
            host.await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
            trackMenu(R.string.audio_context_menu_cancel_download);
            host.await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
            // Cancelling must leave neither the final file nor the temporary file behind.
            assertFalse(new File(cache.getFilePath(url)).exists() || new File(cache.getTempPath(url)).exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void downloadedFileCanBeDeleted() throws Exception {
        download();
        File file = new File(cache.getFilePath(url));
        trackMenu(R.string.audio_context_menu_delete_download);
        host.await(() -> !file.exists() && !cache.isCached(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void urlAnsweringHtmlIsRefused() throws Exception {
        // A URL on the music host that the test expects to answer with HTML; the download must end
        // in ERROR with nothing cached or written.
        url = "http://localhost:" + com.galrimex.lagu.pop.host.MusicHost.port() + "/7.html";
        ((PlaylistAdapter) list().getAdapter()).getItem(row).url = url;
        trackMenu(R.string.audio_context_menu_download);
        host.await(() -> cache.getStatus(url) == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(url) || new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void cacheSurvivesLeavingAndReopeningTheScreen() throws Exception {
        download();
        controller.pause().stop().destroy();
        cache.onDestroy(); // Android destroys the cache service when its last client unbinds
        host.run();

        // A new host, cache service and screen must find the download again from what the
        // destroyed service kept, ending DOWNLOADED.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        activity = Robolectric.buildActivity(screen).setup().get();
        host.await(() -> cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
    }
}
