/*
 * Test helpers for the ring-show program. One walks StartActivity through its privacy dialog to
 * MainActivity. Others find a fragment by type, tell which drawable an ImageView shows, grant the
 * rights the call show checks, and read content by uri. MediaStoreFiles is a content provider
 * registered under the media store authority. It saves each insert as a file in a temporary
 * directory and opens it again by uri. Its files, types and directory are static, so install must
 * run before a test saves into it, to clear them and make a new directory.
 */
package rings.uwity.show;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalravik.bcut.down.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.activity.StartActivity;

/**
 * The ring-show program's host: its start walked to the main screen, the device's media store as
 * far as saving a ringtone goes, and the rights that a call show needs on the device.
 */
final class RingHost {
    /** From the launcher entry through privacy and the launcher to the main screen. */
    static MainActivity startToMain() {
        // The backend comes first. setup runs StartActivity until it is resumed, and its privacy
        // dialog is then the latest dialog, whose positive button accepts.
        Host.startBackend();
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first started screen is launched only so that it starts the next one, the main
        // screen, which is launched and returned.
        Host.launch(Host.nextStarted());
        return Host.launch(Host.nextStarted());
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // The first fragment of the type; get() throws NoSuchElementException when there is none.
        return type.cast(activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get());
    }

    static boolean shows(View image, int resId) {
        // True when the view's drawable was created from resId; the view must be an ImageView.
        return Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == resId;
    }

    /**
     * All-files access, write-settings, the phone, call-log and contacts permissions, and a phone
     * that offers the dialer role, held by this program or not.
     */
    static void grantCallShowRights(boolean holdRole) {
        Application app = RuntimeEnvironment.getApplication();
        Host.grantAllFilesAccess();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ANSWER_PHONE_CALLS,
                "com.android.voicemail.permission.ADD_VOICEMAIL", Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS);
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        RoleManager roles = app.getSystemService(RoleManager.class);
        // The dialer role is always offered, but held only on request, so a caller can have every
        // permission without the program being the dialer.
        Shadows.shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        if (holdRole) {
            Shadows.shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        }
    }

    static byte[] read(Uri uri) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Reads the whole stream through the resolver, which reaches MediaStoreFiles for media
            // store uris; try-with-resources closes it.
            return in.readAllBytes();
        }
    }

    /** The device's media store as a ringtone is saved into it: each insert is a new file of its type, opened by its uri. */
    public static class MediaStoreFiles extends ContentProvider {
        /**
         * Static, so the entries outlive any one provider instance; the keys are the ids that
         * insert hands out.
         */
        private static final Map<Long, File> files = new HashMap<>();
        private static final Map<Long, String> types = new HashMap<>();
        private static File dir;

        static void install() throws IOException {
            files.clear();
            types.clear();
            dir = java.nio.file.Files.createTempDirectory("media").toFile();
            // Registering under MediaStore.AUTHORITY sends the resolver's media store calls to
            // this class.
            Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the map's size: the first insert gets 1 and the second 2. A display name
            // of "a.mp3" becomes file "1_a.mp3", and the MIME type is kept for getType.
            long id = files.size() + 1;
            files.put(id, new File(dir, id + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            types.put(id, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // The returned uri is the given one with the id appended, which openFile and getType
            // parse back.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is found by the uri's id and opened in the parsed mode; for a mode of "w",
            // the file is created if it does not exist.
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(ContentUris.parseId(uri));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is ever removed, so the map's size only grows and ids from insert do not
            // repeat.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
