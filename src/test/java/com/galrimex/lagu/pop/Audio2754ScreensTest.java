/*
 * Runs the same two checks on the Audio275434, Audio275440 and Audio275496 screens, one parameter
 * set each. Before each test the screen is built through setup() and the host runs the work that
 * start-up began. The track-info check chooses the entry through InfoJobsTest and waits for the
 * progress dialog to give way. The return check drives the lifecycle by hand and inspects what the
 * host recorded as delivered.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import java.util.Arrays;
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

/** Audio275434, 275440 and 275496: the paths their own slips were mended on. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio2754ScreensTest {
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    /**
     * The second column, the screen number, only names each run; the constructor ignores it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio275434.class, "275434"}, {Audio275440.class, "275440"}, {Audio275496.class, "275496"}});
    }

    private final Class<? extends Activity> screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;

    public Audio2754ScreensTest(Class<? extends Activity> screen, String number) {
        this.screen = screen;
    }

    @Before
    public void open() {
        host = new AppHost();
        controller = Robolectric.buildActivity(screen).setup();
        host.run();
    }

    private int rows() {
        return AppHost.list(controller.get()).getChildCount();
    }

    /** The tag lookup's dialog describes a URL track by its description, not by its URL. */
    @Test
    public void urlTrackInfoShowsTheDescription() throws Exception {
        InfoJobsTest.choose(controller.get(), 1, InfoJobsTest.TRACK_INFO);
        // Waits until the latest dialog is no longer the progress dialog, that is, until the
        // lookup's result dialog has replaced it.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A song from the music host",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    /** Coming back to the screen reads the manager's status and loads the saved list again. */
    @Test
    public void comingBackLoadsTheSavedPlaylist() {
        controller.pause().stop();
        host.run();
        // Clearing what was delivered during the stop leaves only what the restart sends, so the
        // LOAD and EXPAND checks see the return alone.
        host.delivered.clear();
        controller.restart().start().resume();
        host.run();
        assertTrue(host.delivered.toString(), host.delivered.toString().contains("LOAD"));
        assertFalse(host.delivered.toString(), host.delivered.toString().contains("EXPAND"));
        // The saved list must come back as five rows.
        assertEquals(5, rows());
    }
}
