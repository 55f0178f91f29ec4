package rings.uwity.show.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a sound file as the system's ringtone (or another RingtoneManager type): it is entered into
 * MediaStore as a ringtone and made the default for the type.
 */
public final class MediaSaver {
    /**
     * Android 10 and later: the file's bytes are written into a new MediaStore entry under
     * Ringtones/; replaceExisting first removes an entry of the same name there.
     */
    public static Uri setRingtoneScoped(Context context, String path, int type, boolean replaceExisting) throws IOException {
        File file = new File(path);
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (replaceExisting) {
            resolver.delete(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{file.getName(), Environment.DIRECTORY_RINGTONES + "/"});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(path));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("cannot write " + uri);
            }
            FileUtils.copy(in, out);
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
        return uri;
    }

    /**
     * Before Android 10: the file stays where it is and MediaStore gets an entry pointing at it;
     * replaceExisting first removes an entry for the same path.
     */
    public static Uri setRingtoneLegacy(Context context, int type, String path, String name, boolean replaceExisting) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        if (replaceExisting) {
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(path));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
        return uri;
    }

    /** The type that the file's extension names (a call show's .mp4 is video/mp4); audio/mpeg when it names none. */
    private static String mimeType(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "audio/mpeg";
    }
}
