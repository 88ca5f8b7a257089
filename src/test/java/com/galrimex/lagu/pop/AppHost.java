package com.galrimex.lagu.pop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrimex.lagu.pop.host.MusicHost;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part for the app under Robolectric: runs the services the app starts (IntentServices
 * such as the playlist managers handle each intent; other services keep one running instance), hands a
 * bound service's binder to the caller's ServiceConnection, and tells ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever what the data sources hold.
 * Use: {@code @ClassRule public static final ExternalResource MUSIC = AppHost.musicHost();} for the class,
 * {@code AppHost host = new AppHost();} before building an activity, {@code host.run()} after each step.
 */
public final class AppHost {
    /** Length that ShadowMediaPlayer gives every data source. */
    public static final int TRACK_MS = 180000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
    private final Map<Long, String> assetOffsets = new HashMap<Long, String>();
    private int startId;
    /** The actions of the intents delivered to services, in order. */
    public final List<String> delivered = new ArrayList<String>();

    /** Binds AudioService and AudioCacheService as the screens do, and answers every data source with a track of TRACK_MS. */
    public AppHost() {
        bindable(AudioService.class, AudioService.ACTION_START);
        bindable(AudioCacheService.class, null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                TRACK_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> assetOffsets.containsKey(offset)
                ? "asset:" + assetOffsets.get(offset) : fd + "@" + offset);
    }

    /**
     * The stand-in music host (stubs/music) for a test class, started before it and stopped after it.
     * Several test JVMs share this machine, so each host listens on a free port of its own and the JVM's
     * ProxySelector sends the requests for the arrays' address (localhost:MusicHost.port()) to it.
     */
    public static ExternalResource musicHost() {
        return new ExternalResource() {
            private MusicHost host;
            private ProxySelector previous;

            @Override
            protected void before() throws Throwable {
                host = MusicHost.start(new File("stubs/music"), 0);
                previous = ProxySelector.getDefault();
                final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", host.listeningPort()));
                ProxySelector.setDefault(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        boolean music = "localhost".equals(uri.getHost()) && uri.getPort() == MusicHost.port();
                        return music ? Collections.singletonList(proxy) : previous.select(uri);
                    }

                    @Override
                    public void connectFailed(URI uri, SocketAddress address, IOException e) {
                    }
                });
            }

            @Override
            protected void after() {
                ProxySelector.setDefault(previous);
                host.stop();
            }
        };
    }

    /** Lets the app bind cls with an intent of this action and class: the running instance's binder answers. */
    public <T extends Service> T bindable(Class<T> cls, String action) {
        T service = service(cls);
        Intent intent = new Intent(action).setClass(app, cls);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
        return service;
    }

    /** The running instance of a (non-Intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Tags that MediaMetadataRetriever reads from an asset path or URL. */
    public void tags(String assetOrUrl, String artist, String album, String year) throws IOException {
        String key = assetOrUrl;
        if (!assetOrUrl.contains("://")) {
            assetOffsets.put(app.getAssets().openFd(assetOrUrl).getStartOffset(), assetOrUrl);
            key = "asset:" + assetOrUrl;
        }
        for (DataSource ds : new DataSource[]{DataSource.toDataSource(key),
                DataSource.toDataSource(key, new HashMap<String, String>())}) {
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Delivers every intent the app started since the last call, until none is left; idles the main looper between. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        delivered.add(intent.getAction());
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
        } else {
            service(cls);
            running.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs as run() does until done holds, for work on other threads (downloads, lookups); fails after 10 s. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
        }
    }

    /** The screen's track list, laid out tall enough for every row to exist. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }
}
