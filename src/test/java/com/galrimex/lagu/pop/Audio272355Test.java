/*
 * Checks the share entry of Audio272355's long-press menu, where the shared text ends with artist,
 * album and year after the title. The test starts AudioService through the host, opens the screen,
 * and fills the first adapter item's tag fields by hand. It then long-presses the first row, taps
 * the entry whose label is the share string, and reads EXTRA_TEXT from the next started activity's
 * intent.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What Audio272355 does unlike the other screens' shared job tests. */
@RunWith(RobolectricTestRunner.class)
public class Audio272355Test {
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    @Test
    public void sharedTrackNamesArtistAlbumAndYear() {
        AppHost host = new AppHost();
        host.service(AudioService.class);
        Audio272355 activity = Robolectric.buildActivity(Audio272355.class).setup().get();
        host.run();
        RecyclerView list = AppHost.list(activity);
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        // The fields are set on the adapter item itself, so the expected text is known without any
        // tag lookup.
        item.artist = "Penyanyi";
        item.album = "Album";
        item.year = "2020";

        list.getChildAt(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Matching by label, not by position, keeps the test independent of the menu's order.
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
            }
        }
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("Lagu Aset (Penyanyi, Album, 2020)"));
    }
}
