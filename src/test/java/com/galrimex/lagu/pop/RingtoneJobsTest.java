/*
 * Runs the ringtone, notification sound, alarm sound and share jobs on each screen from
 * Screens.all(). Before each test, storage is mounted, a fresh MediaStoreHost is installed and the
 * screen is opened. A test picks a context menu item by row and group through InfoJobsTest.choose
 * and answers the permission request. It then finds the default sound through RingtoneManager and
 * compares the bytes that MediaStoreHost stored with the track's own bytes. Other tests check the
 * refusals: a live stream, a denied permission, denied write settings, removed storage and a
 * device without a phone.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The ringtone, notification sound, alarm sound and share jobs on every joined screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobsTest {
    /**
     * Context menu group ids. The test without a phone checks for their absence, and choose
     * selects by them.
     */
    static final int RINGTONE = 1;
    static final int NOTIFICATION = 2;
    static final int ALARM = 3;
    static final int SHARE = 4;
    @ClassRule
    public static final ExternalResource MUSIC = AppHost.musicHost();

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{1}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private final String number;
    private AppHost host;
    private MediaStoreHost media;
    private Activity activity;

    public RingtoneJobsTest(Class<? extends Activity> screen, String number) {
        this.screen = screen;
        this.number = number;
    }

    @Before
    public void open() {
        // Storage counts as mounted unless a test changes it, as the removed-storage test does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new provider per test, so the default sounds and rows from one test don't carry over.
        media = MediaStoreHost.install();
        host = new AppHost();
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
    }

    private void choose(int row, int group) {
        InfoJobsTest.choose(activity, row, group);
        host.run();
    }

    /** The user answers the storage permission request. */
    private void answerStorage(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Takes the system permission screen off the queue, so later checks of started activities
        // see only what came after it.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
        if (grant) {
            // Grants in the shadow before the callback, so a later permission check agrees with
            // the granted answer.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.run();
    }

    private byte[] defaultSound(int type) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The default sound's URI leads to the MediaStoreHost row, and its file holds the bytes
        // the app wrote.
        return Files.readAllBytes(media.file(uri).toPath());
    }

    private String trackFile(int row) {
        return InfoJobsTest.trackFiles(activity, number)[row];
    }

    @Test
    public void assetRowBecomesRingtoneNotificationAndAlarmSound() throws IOException {
        InputStream in = activity.getAssets().open(trackFile(0));
        byte[] asset = new byte[in.available()];
        in.read(asset);
        in.close();
        choose(0, RINGTONE);
        // Only the first job asks for storage permission. The notification and alarm jobs that
        // follow go ahead without another answer.
        answerStorage(true);
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_RINGTONE));
        choose(0, NOTIFICATION);
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        choose(0, ALARM);
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_ALARM));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        // The alarm file goes in the public Alarms folder and its row is flagged IS_ALARM.
        assertEquals(Environment.DIRECTORY_ALARMS, media.file(alarm).getParentFile().getName());
        assertTrue(media.row(alarm).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void urlRowIsFetchedFromTheMusicHost() throws IOException {
        choose(1, NOTIFICATION);
        answerStorage(true);
        // The music host serves files from stubs/music under the URL's path, so the expected bytes
        // come from that file.
        File served = new File("stubs/music" + URI.create(trackFile(1)).getPath());
        assertArrayEquals(Files.readAllBytes(served.toPath()), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void streamRowIsRefused() {
        // A live stream is refused with a toast even after the permission is granted, and no alarm
        // sound is set.
        choose(2, ALARM);
        answerStorage(true);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void deniedPermissionsLeaveTheSoundsAsTheyWere() {
        choose(0, ALARM);
        answerStorage(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // With write-settings access set to errored, the job first shows a dialog. Its positive
        // button opens the write-settings screen, and cancelling there starts nothing more and
        // sets no sound.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, NOTIFICATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedWithoutStorageOrPhone() {
        // With storage removed, the job is refused with a toast even though permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, NOTIFICATION);
        answerStorage(true);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // With no phone, the context menu offers no ringtone item.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = InfoJobsTest.contextMenuOf(activity, 0);
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(RINGTONE, menu.getItem(i).getGroupId());
        }
    }

    @Test
    public void shareFromTheContextMenuSendsTheTrack() {
        choose(1, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text opens with listening_to formatted with an empty argument, which is the
        // message's fixed lead-in, followed by the track title and URL.
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, "")));
        assertTrue(text, text.contains("Lagu Online") && text.contains(trackFile(1)));
    }
}
