/*
 * Runs the track-info job of the context menu on every screen in Screens.all, for an asset row, a
 * URL row and a stream row, and checks the info dialog each one shows. AsyncTask work is caught in
 * the lookups list instead of running, and run drains it one task at a time between host runs, so
 * the tests control when each lookup happens. The static helpers choose, contextMenuOf and
 * trackFiles are also used by other screen tests to reach a row's menu entry or a screen's track
 * files.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The track-info jobs on every joined screen: context menu "track info" on each kind of row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InfoJobsTest {
    /**
     * Group id of the track-info entries in a row's context menu; choose matches entries by group,
     * not by item id.
     */
    static final int TRACK_INFO = 6;
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{1}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private final String number;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public InfoJobsTest(Class<? extends Activity> screen, String number) {
        this.screen = screen;
        this.number = number;
    }

    /**
     * Lookups started through AsyncTask wait here, in start order, until run takes them.
     */
    private final List<Runnable> lookups = new ArrayList<Runnable>();

    @Before
    public void open() {
        // Set before the screen is built, so every task the screen executes lands in lookups.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        host = new AppHost();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run();
    }

    /** Runs the started services, the waiting lookups and the main looper until all is done. */
    private void run() {
        host.run();
        // A lookup may post work or start another task, so the host runs after each one and the
        // loop goes on until the list is empty.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
            host.run();
        }
    }

    private void contextMenu(int row, int group) {
        choose(activity, row, group);
        run();
    }

    /** The context menu of a row, as a long-press builds it. */
    static ContextMenuBuilder contextMenuOf(Activity activity, int row) {
        RecyclerView list = AppHost.list(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the row's own menu listener, as a long-press
        // would, without showing a menu.
        list.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Long-press on a row and choose the context menu entry of this group. */
    static void choose(Activity activity, int row, int group) {
        ContextMenuBuilder menu = contextMenuOf(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first entry of the group is chosen, and the activity handles it
                // directly since no menu is shown.
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when the row's menu has no entry of the group.
        fail("no context menu entry of group " + group);
    }

    /** The screen's track files array, as its resources hold it. */
    static String[] trackFiles(Activity activity, String number) {
        // The array is found by name, Audio plus the screen number plus _track_files, so each
        // screen needs that resource.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                "Audio" + number + "_track_files", "array", activity.getPackageName()));
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The progress dialog must be gone, replaced by the info dialog as the latest one.
        assertFalse(dialog instanceof ProgressDialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as empty, so an expected empty string means the field is hidden or
        // blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void assetRowShowsItsTags() throws IOException {
        // The host is given tags for the first track file before the lookup, and the dialog must
        // show them with no stream status.
        host.tags(trackFiles(activity, number)[0], "Penyanyi", "Album Aset", "2019");
        contextMenu(0, TRACK_INFO);
        Dialog dialog = infoDialog();
        assertEquals("Lagu Aset", text(dialog, R.id.title_text));
        assertEquals("Penyanyi", text(dialog, R.id.artist_text));
        assertEquals("Album Aset", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void urlRowShowsItsTags() throws IOException {
        host.tags(trackFiles(activity, number)[1], "Band Online", "Album Online", "2021");
        contextMenu(1, TRACK_INFO);
        Dialog dialog = infoDialog();
        assertEquals("Lagu Online", text(dialog, R.id.title_text));
        assertEquals("Band Online", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }

    @Test
    public void streamRowShowsTheStatusPage() {
        contextMenu(2, TRACK_INFO);
        // The status text is built from the screen's own format strings, so the test checks with
        // those same strings: online, 32 listeners at most and a bitrate of 64.
        String status = text(infoDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        choose(activity, 2, TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The cancelled lookup still runs afterwards; it must neither bring up a new dialog nor
        // show the progress again.
        progress.cancel();
        run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void unreadableStatusPageShowsTheTitleOnlyAndIsNotAskedAgain() throws IOException {
        // a host that answers every path with the stream itself, as some stream servers do
        final AtomicInteger asked = new AtomicInteger();
        HttpServer stream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        stream.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        stream.start();
        // Kept to be put back in the finally block, since the default selector is shared by the
        // whole process.
        final ProxySelector musicHost = ProxySelector.getDefault();
        final List<Proxy> toStream = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", stream.getAddress().getPort())));
        // Every URI, whatever its host, now goes through the local server as an HTTP proxy, so the
        // status page request gets the four-byte audio answer.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return toStream;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            for (int i = 0; i < 2; i++) {
                contextMenu(2, TRACK_INFO);
                Dialog dialog = infoDialog();
                assertEquals("Radio Live", text(dialog, R.id.title_text));
                assertEquals("", text(dialog, R.id.shoutcast_text));
                dialog.dismiss();
            }
            // Two lookups but one request: the unreadable status page is not fetched a second
            // time.
            assertEquals(1, asked.get());
        } finally {
            ProxySelector.setDefault(musicHost);
            stream.stop(0);
        }
    }

    @Test
    public void infoComesBackAfterRotationWithItsScrollPosition() {
        contextMenu(2, TRACK_INFO);
        ScrollView scroll = (ScrollView) layOut(infoDialog()).findViewById(R.id.scrollview);
        // 40 pixels down; the window laid out at 120 high is too small for the dialog, so it can
        // scroll.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        String status = text(infoDialog(), R.id.shoutcast_text);

        // recreate rebuilds the activity as a rotation does; the dialog must come back with the
        // same status text and scroll offset.
        controller.recreate();
        activity = controller.get();
        Dialog dialog = layOut(infoDialog());
        host.run();
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    /** Lays the dialog out in a window too small for all of it, so that it scrolls. */
    private static Dialog layOut(Dialog dialog) {
        // Measuring with EXACTLY 480 by 120 forces that size whatever the content asks for.
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 120);
        return dialog;
    }
}
