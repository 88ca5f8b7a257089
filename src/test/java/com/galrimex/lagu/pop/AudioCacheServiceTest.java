/*
 * Tests AudioCacheService on its own, built and created by Robolectric without a screen, against
 * the services it starts and the broadcasts it answers. Downloads are checked through the saved
 * flag, target path and file on disk, and cache-file switching through the loader and saver
 * services and the replies sent back. The started helper takes the next started-service intent and
 * checks its class. reply plays the loader's or saver's part by broadcasting a result with a file
 * name and map, then idles the main looper so the service's receiver sees it.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService's rules for downloads and for switching cache files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://localhost:8370/272327/song.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @Before
    public void create() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Each call consumes one intent from the shadow's queue, so a test can then assert that
     * nothing more was started.
     */
    private Intent started(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void reply(String action, String fileName, AudioCacheMap map) {
        app.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName).putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map));
        // Broadcasts are handled on the main looper, so without idling the service would not yet
        // have seen the reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks URL as saved at the service's own path for it, but creates no file; each test decides
     * whether the file exists.
     */
    private File cachedFile() throws Exception {
        File file = new File(cache.createPath(URL));
        cache.setTargetPath(URL, file.getPath());
        cache.setSaved(URL, true);
        return file;
    }

    @Test
    public void alreadyCachedFileIsNotDownloadedAgain() throws Exception {
        File file = cachedFile();
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // With the file present the service answers from the cache: no downloader starts, the
        // status is READY, and the last broadcast is ALREADY_IN_CACHE with the autoplay extra set.
        assertTrue(cache.download(URL, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(URL));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent already = sent.get(sent.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, already.getAction());
        assertTrue(already.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    @Test
    public void missingCachedFileIsDownloadedAgain() throws Exception {
        File file = cachedFile();
        // The record says saved but no file exists, so FileDownloader starts again toward the same
        // path, refusing text/html answers, and the item is QUEUED.
        assertTrue(cache.download(URL, false, false));
        Intent download = started(FileDownloader.class);
        assertEquals(URL, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), download.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(Arrays.asList("text/html"),
                download.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(URL));
    }

    @Test
    public void loadAndSaveRepliesAreMatchedByFileName() {
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.setSaved(URL, true);
        cache.selectFile("a.dat");
        assertEquals("a.dat", started(AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A loaded reply for b.dat while a.dat is selected is ignored, so nothing is cached until
        // the matching name comes back.
        reply(AudioCacheLoader.BROADCAST_LOADED, "b.dat", loaded);
        assertFalse(cache.isCached(URL));
        reply(AudioCacheLoader.BROADCAST_LOADED, "a.dat", loaded);
        assertTrue(cache.isCached(URL));

        cache.selectFile("b.dat");
        started(AudioCacheSaver.class);
        reply(AudioCacheSaver.BROADCAST_SAVED, "c.dat", null);
        // A saved reply for a file that is not being saved starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void secondCacheFileIsLoadedAfterTheFirstIsSaved() {
        cache.selectFile("a.dat");
        started(AudioCacheLoader.class);
        reply(AudioCacheLoader.BROADCAST_LOADED, "a.dat", new AudioCacheMap());
        cache.selectFile("b.dat");
        Intent save = started(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Loading b.dat waits for the saver's reply for a.dat, so nothing else has started yet.
        assertNull(shadowOf(app).getNextStartedService());
        reply(AudioCacheSaver.BROADCAST_SAVED, "a.dat", null);
        assertEquals("b.dat", started(AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }
}
