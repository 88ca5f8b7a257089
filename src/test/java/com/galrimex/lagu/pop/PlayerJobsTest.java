/*
 * Runs every player job on each screen listed by Screens.all(), opening each screen as a user
 * would, by tapping its title in MainActivity's list. Each step goes through the UI, with a tap, a
 * menu item or a seek bar callback. host.run() follows each step, and the checks read AudioService
 * and the views only after it. The service comes from the same AppHost that opens the screen, so
 * the test reads back the state the screen's buttons changed.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The player jobs on every joined screen, each opened from the launcher as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * A single music host serves the tracks for all screens and all tests in the class.
     */
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    /**
     * Each run is named "Audio" plus the screen number, the second value of each parameter row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{1}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private final String number;
    private AppHost host;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerJobsTest(Class<? extends Activity> screen, String number) {
        this.screen = screen;
        this.number = number;
    }

    @Before
    public void open() {
        host = new AppHost();
        service = host.service(AudioService.class);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The title's row position is the screen class's simple name's index in
        // MainActivity.SCREENS, so the order of that array decides which row is tapped.
        int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen.getSimpleName());
        titles.performItemClick(null, position, position);
        // Builds the screen from the intent the launcher started, so it receives the same extras
        // as when a user opens it.
        controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the host finish what opening the screen queued, such as expanding and loading the
        // playlist, before any test looks.
        host.run();
    }

    private RecyclerView list() {
        return AppHost.list(activity);
    }

    private String rowTitle(int row) {
        // getChildAt counts only rows that have views, so row numbers stay within what the list
        // has laid out.
        return ((TextView) list().getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapRow(int row) {
        list().getChildAt(row).performClick();
        host.run();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** The elapsed-time label's visibilities seen every 250 ms over a few blink periods. */
    private Set<Integer> timeLabelOverBlinks() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void opensWithExpandedPlaylistSavedThenLoadedNextTime() {
        // Five rows: the playlist entry is expanded into the tracks its list file names, which
        // fill rows 3 and 4. Expanding also saves Audio<number>_playlist.json.
        assertEquals(5, list().getChildCount());
        assertEquals("Lagu Aset", rowTitle(0));
        assertEquals("Lagu Tambahan Satu", rowTitle(3));
        assertEquals("Lagu Tambahan Dua", rowTitle(4));
        assertTrue(activity.getFileStreamPath("Audio" + number + "_playlist.json").exists());
        controller.pause().stop().destroy();

        // The screen opens again, this time without the launcher's intent. No EXPAND among the
        // delivered items shows that the saved file was read instead of expanding again.
        host.delivered.clear();
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        assertEquals(5, list().getChildCount());
        assertFalse(host.delivered.toString(), host.delivered.toString().contains("EXPAND"));
    }

    @Test
    public void tapOnTrackPlaysIt() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Lagu Online", service.getTrackTitle());
        assertEquals("Lagu Online", text(R.id.track_title));
        // The total time shows as minutes and seconds, and the seek bar's maximum is the track
        // length in milliseconds, AppHost.TRACK_MS.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseStopPreviousNext() {
        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Play with no track chosen starts at index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(Collections.singleton(View.VISIBLE), timeLabelOverBlinks());
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(2, timeLabelOverBlinks().size());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(Collections.singleton(View.VISIBLE), timeLabelOverBlinks());
        tap(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(1);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser = true makes the change count as a drag, and 60000 ms lands as the service
        // position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.run();
        assertEquals(60000, service.getPosition());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators() {
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle indicator turns shuffle off and confirms it with a toast.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Each tap on the repeat indicator moves it on one step: ALL_TRACKS, then OFF, then
        // ONE_TRACK.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsAgain() {
        host.delivered.clear();
        menu(R.id.refresh);
        assertTrue(host.delivered.toString(), host.delivered.toString().contains("EXPAND"));
        assertEquals(5, list().getChildCount());
    }

    @Test
    public void gotoCurrentTrackAnswers() {
        tapRow(4);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() {
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Share may arrive wrapped in a chooser. The SEND intent then sits in EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Lagu Online") && text.contains("/song.wav"));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts MainActivity and finishes the screen.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheScreen() {
        tapRow(2);
        // Recreating the screen, as on rotation, keeps the list, the live track playing and its
        // title.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(5, list().getChildCount());
        assertTrue(service.isPlaying());
        assertEquals("Radio Live", text(R.id.track_title));
        assertNotNull(service.getPlaylist());
    }
}
