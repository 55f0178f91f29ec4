/*
 * Formats play times, asks the media scanner to index a saved file, and lists the device's images,
 * audio or videos for the picker. Each of the three load methods passes a MediaStore collection
 * and a flag (0 image, 1 audio, 2 video) to one private loader. The loader runs the query on a new
 * thread, builds MediaModel items and hands the list to the Callback on the UI thread.
 */
package com.dalravik.bcut.down.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalravik.bcut.down.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Play-time text, MediaStore scans of saved files, and the device's media for the picker.
 */
public final class MediaUtils {
    public interface Callback {
        void onLoaded(ArrayList<MediaModel> list);
    }

    /** Milliseconds as HH:mm:ss. */
    public static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds, so 3,725,400 ms is 3725 s and shows as
        // 01:02:05; hours do not wrap, so 100 hours or more gives a longer hour field.
        int seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Adds a saved file to MediaStore so that other apps see it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void loadImages(Activity activity, Callback callback) {
        load(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0, callback);
    }

    public static void loadAudios(Activity activity, Callback callback) {
        load(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, callback);
    }

    public static void loadVideos(Activity activity, Callback callback) {
        load(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, callback);
    }

    /** Queries off the main thread, newest first, keeps files that exist, answers on the main thread. */
    private static void load(Activity activity, Uri uri, int flag, Callback callback) {
        new Thread(() -> {
            ArrayList<MediaModel> list = new ArrayList<>();
            // Images get no DURATION column, which is why column 3 is read only when flag is not
            // 0.
            String[] projection = flag == 0
                    ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED}
                    : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DURATION};
            try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                // A null cursor ends the loop at once, so the callback then gets an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows whose DATA path is null, or whose file no longer exists on disk, are
                    // left out of the list.
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    String duration = flag == 0 ? "" : formatTime(cursor.getInt(3));
                    // DATE_MODIFIED is in seconds and is multiplied by 1000 to give milliseconds;
                    // images get durationMs 0 and an empty duration text.
                    list.add(new MediaModel(path, cursor.getString(1), duration, flag,
                            flag == 0 ? 0 : cursor.getLong(3), cursor.getLong(2) * 1000));
                }
            }
            // The callback runs on the UI thread even when no file was found.
            activity.runOnUiThread(() -> callback.onLoaded(list));
        }).start();
    }
}
