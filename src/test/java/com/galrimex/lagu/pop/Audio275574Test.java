/*
 * Checks Audio275574's track-info path when the first row's asset cannot be opened: the progress
 * dialog must close and an info dialog must still show the title. The test points the first
 * adapter item at a missing asset and chooses the entry of menu group 6, the same group as
 * InfoJobsTest.TRACK_INFO. It checks the dialog held under id 3 before and after the host runs the
 * lookup.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio275574's own track-info error path. */
@RunWith(RobolectricTestRunner.class)
public class Audio275574Test {
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    @Test
    public void assetThatCannotBeOpenedShowsTitleOnlyAndClosesTheProgress() {
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(Audio275574.class).setup().get();
        host.run();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).url = "audio/missing.wav";
        InfoJobsTest.choose(activity, 0, 6);
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        host.run();

        // A null here means the screen removed dialog 3, not merely hid it.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Lagu Aset", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
