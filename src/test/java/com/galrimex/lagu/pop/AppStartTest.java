/*
 * Checks with Robolectric that the application starts and that the launcher lists the track
 * screens and opens the tapped one. The launcher test reads the list as the first child of the
 * content view, then follows the started-activity intent that the shadow records after a tap.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        // The ad manager's static flag must already be set by application start-up, before any
        // activity is built.
        assertTrue(AdManager.initialized);
    }

    @Test
    public void launcherListsScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Fifteen rows, and the first and last titles fix the order the launcher shows them in.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio272327_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio275582_activity_title), list.getAdapter().getItem(14));

        // Taps the fifth row (position and id 4) with no view, and the recorded intent must name
        // that row's screen class.
        list.performItemClick(null, 4, 4);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.galrimex.lagu.pop.Audio273269", started.getComponent().getClassName());
    }
}
