/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * sound type and asset folder from the extras. open yields the bytes, store writes them into a
 * media store entry and returns its content URI, and that URI becomes the default for the type.
 * store has two paths: from API 29 it writes through a pending MediaStore row with a relative
 * path, and below that it writes a file and indexes it by its absolute path.
 */
package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, or a file fetched over HTTP) into the public folder of its sound type,
 * adds it to the media store and makes it the default ringtone, notification or alarm sound.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and broadcast action, for example PREFIX + ".AUDIO_ITEM"; senders
     * and receivers must build the same strings.
     */
    private static final String PREFIX = "com.galrimex.lagu.pop.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(final Intent intent) {
        // Set to the success action only after every step passes. Any IOException or
        // RuntimeException leaves ERROR, including a missing AUDIO_ITEM extra, which fails as a
        // NullPointerException in open.
        String reply = PREFIX + ".ERROR";
        try {
            final AudioItem item = intent.getParcelableExtra(PREFIX + ".AUDIO_ITEM");
            // A missing type extra counts as TYPE_RINGTONE.
            final int type = intent.getIntExtra(PREFIX + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            final InputStream in = open(item, intent.getStringExtra(PREFIX + ".AUDIO_FOLDER"));
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            } finally {
                in.close();
            }
            reply = PREFIX + ".RINGTONE_SET";
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get this broadcast.
        sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is taken relative to a non-empty folder, for example folder "songs"
            // and url "a.mp3" give "songs/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Redirects are followed, and only a final 200 is accepted; any other code becomes an
        // IOException and thus the ERROR broadcast.
        connection.setInstanceFollowRedirects(true);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        }
        return connection.getInputStream();
    }

    private Uri store(final InputStream in, final AudioItem item, final int type) throws IOException {
        // Notification and alarm map to their own public folders; every other type goes to
        // Ringtones.
        final String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
            type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The stored file takes the URL's last path segment as its name, or the title plus ".mp3"
        // when the URL has no path segment.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        // The MIME type is derived from the name's extension; an unknown extension falls back to
        // audio/mpeg.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches the type is true, and IS_MUSIC is false, so the sound is
        // listed only as that kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // IS_PENDING 1 keeps the new row hidden while the bytes are copied. A failed copy
            // deletes the row, so no empty entry is left behind.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try {
                copy(in, resolver.openOutputStream(uri));
            } catch (final IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            // The values are cleared so the update changes only IS_PENDING, which makes the entry
            // visible.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            final File directory = Environment.getExternalStoragePublicDirectory(folder);
            // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
            // throws an IOException.
            directory.mkdirs();
            final String path = new File(directory, name).getAbsolutePath();
            copy(in, new FileOutputStream(path));
            values.put(MediaStore.MediaColumns.DATA, path);
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Any earlier row with the same path is removed before the insert, so reusing a file
            // name leaves a single entry.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store refused " + path);
            }
        }
        return uri;
    }

    /**
     * Always closes out, but never closes in; the caller owns the input stream. The loop ends when
     * read returns -1 at end of stream.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
