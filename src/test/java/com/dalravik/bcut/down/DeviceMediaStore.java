package com.dalravik.bcut.down;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider as the host has it: registered for MediaStore's authority, it
 * answers queries on the images, audio and video tables with rows naming real files
 * ({@link #add}), their durations as ffprobe reads them. Call {@link #install()} in each test.
 */
public class DeviceMediaStore extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>();

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a row for the file to the table of its kind: "images", "audio" or "video". */
    public static File add(String table, File file) {
        rows.add(new Object[]{table, file.getPath(), file.getName(),
                table.equals("images") ? 0 : DeviceMediaPlayer.probeMillis(file.getPath()), file.lastModified() / 1000});
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> all = List.of(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATE_MODIFIED);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            if (uri.getPathSegments().get(1).equals(row[0])) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[1 + all.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
