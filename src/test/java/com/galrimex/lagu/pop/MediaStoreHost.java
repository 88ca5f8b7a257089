/*
 * Stands in for Android's media provider by registering under MediaStore.AUTHORITY. insert keeps a
 * copy of each row under ids 1, 2 and onward. update merges into that row, and openFile opens the
 * file at the public folder named by RELATIVE_PATH plus DISPLAY_NAME, creating the folders it
 * needs. Tests read back what the app wrote through file() and row(). query answers null and
 * delete removes nothing.
 */
package com.galrimex.lagu.pop;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Android's media provider, for the tests: keeps the rows the app inserts and stores each row's file
 * under the public folder that its RELATIVE_PATH names.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Rows keyed by the id that ends each URI handed out by insert.
     */
    private final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();

    public static MediaStoreHost install() {
        // Returns the registered instance, so a test can inspect the same rows the app writes
        // through the resolver.
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    public File file(Uri uri) {
        // The URI must come from insert. The file lives at the public directory for RELATIVE_PATH,
        // and its name is the row's DISPLAY_NAME.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return new File(Environment.getExternalStoragePublicDirectory(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    public ContentValues row(Uri uri) {
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are never removed, so size + 1 gives a new id each time: 1, then 2, and so on.
        long id = rows.size() + 1;
        // Stores a copy, so later changes to the caller's values don't alter the row.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        row(uri).putAll(values);
        // Reports one changed row whatever the selection.
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // Creates the public folder first, so the app can write its first file into a folder that
        // doesn't exist yet.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
