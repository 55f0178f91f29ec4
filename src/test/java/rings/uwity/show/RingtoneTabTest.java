/*
 * Covers the 首页 tab's list of bundled ringtones: preview playback, its loading dialog, setting a
 * ringtone as the system default, and the tab's entry buttons. setUp makes every media source
 * report a 2000 ms duration and waits until row 3 of RingtoneFragment's list is bound, so rows 0
 * to 3 can be tapped at once. Previews are judged by the play button's icon and by whether any
 * dialog is still showing. Setting a ringtone is checked by the bytes behind the new default
 * ringtone URI, compared with the copied file and the bundled asset.
 */
package rings.uwity.show;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.DeviceMediaPlayer;
import com.dalravik.bcut.down.DeviceMediaStore;
import com.dalravik.bcut.down.activity.PickerMediaActivity;
import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import rings.uwity.show.activity.EditAudioHomeActivity;
import rings.uwity.show.activity.EditWallPaperActivity;
import rings.uwity.show.activity.MyWorksHomeActivity;
import rings.uwity.show.activity.WallPaperActivity;
import rings.uwity.show.adapter.MusicAdapter;
import rings.uwity.show.entity.DataModel;
import rings.uwity.show.fragment.RingtoneFragment;
import rings.uwity.show.util.PreferenceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The 首页 tab: the bundled ringtones, their preview, and setting one as the system ringtone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public class RingtoneTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The RingtoneFragment list; setUp sets it before every test.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        // A bundled ringtone is played from the package file: its source is named by its offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Every player source reports a 2000 ms duration with no preparation delay, so a preview
        // starts at once and ends after 2 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        list = RingHost.fragment(RingHost.startToMain(), RingtoneFragment.class).requireView().findViewById(R.id.list);
        // Tests tap rows 0, 1 and 3, so setup waits until the fourth row has a bound view holder.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
    }

    /**
     * Reads a view from the bound row; the row must already be on screen or
     * findViewHolderForAdapterPosition returns null.
     */
    private View row(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private DataModel item(int position) {
        return ((MusicAdapter) list.getAdapter()).getItem(position);
    }

    @Test
    public void aRingtonePreviewsAndBecomesTheSystemRingtone() throws IOException {
        // 23 bundled items, each an .mp3 asset path.
        assertEquals(23, list.getAdapter().getItemCount());
        assertTrue(((MusicAdapter) list.getAdapter()).getData().stream().allMatch(m -> m.path.endsWith(".mp3")));
        row(0, R.id.iv_play).performClick();
        // Tapping play first shows a loading dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once the dialog closes the button shows the pause icon, and after the 2000 ms duration
        // it goes back to the play icon.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && RingHost.shows(row(0, R.id.iv_play), R.mipmap.icon_item_pasue));
        Host.waitFor(() -> RingHost.shows(row(0, R.id.iv_play), R.mipmap.icon_item_player));

        // Grants the rights needed to change the system ringtone and installs the media-store
        // handling for the copied files.
        RingHost.grantCallShowRights(true);
        RingHost.MediaStoreFiles.install();
        assertRingtoneSetFrom(0);
        // Another row goes through the base class's gate first, which lets it on (no ad to show).
        assertRingtoneSetFrom(3);
        // A ringtone leaves the call show as it was.
        assertEquals("", new PreferenceHelper(app, "myShow").getString("showPath", ""));
    }

    /** Two ringtones saved within a second: both tips close. */
    @Test
    public void twoRingtonesSavedWithinASecondLeaveNoTipShowing() throws IOException {
        RingHost.grantCallShowRights(true);
        RingHost.MediaStoreFiles.install();
        assertRingtoneSetFrom(0);
        assertRingtoneSetFrom(3);
        // One second of looper time lets both tips finish their timers before no dialog may remain
        // showing.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * Records the current default, taps the row's choose button, and waits until the default
     * ringtone URI changes to a non-null value.
     */
    private void assertRingtoneSetFrom(int position) throws IOException {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        row(position, R.id.iv_choose).performClick();
        Host.waitFor(() -> {
            Uri now = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            return now != null && !now.equals(before);
        });
        // The asset is copied under its own file name into the app's ringtone folder, and that
        // copy must match the asset byte for byte.
        File copied = new File(App.getContext().getRingtonePath(), new File(item(position).path).getName());
        try (InputStream asset = app.getAssets().open(item(position).path)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copied.toPath()));
        }
        // The new default URI must resolve to the same bytes as the copy.
        assertArrayEquals(Files.readAllBytes(copied.toPath()),
                RingHost.read(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    /** Two rows tapped to play at once: no loading tip stays up. */
    @Test
    public void twoPreviewsStartedAtOnceLeaveNoLoadingTip() {
        row(0, R.id.iv_play).performClick();
        // A second preview started before the first has finished loading.
        row(1, R.id.iv_play).performClick();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && RingHost.shows(row(1, R.id.iv_play), R.mipmap.icon_item_pasue));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** The ringtone that plays stops when the tab goes. */
    @Test
    public void aPlayingRingtoneStopsWithTheTab() {
        row(0, R.id.iv_play).performClick();
        Host.waitFor(() -> RingHost.shows(row(0, R.id.iv_play), R.mipmap.icon_item_pasue));
        RingtoneFragment tab = RingHost.fragment((FragmentActivity) list.getContext(), RingtoneFragment.class);
        // Reads the fragment's private player by reflection, before the fragment is removed.
        MediaPlayer player = ReflectionHelpers.getField(tab, "mediaPlayer");
        // commitNow removes the fragment synchronously, so its teardown has run before the state
        // check.
        tab.getParentFragmentManager().beginTransaction().remove(tab).commitNow();
        // END is the state of a released player, so removing the tab released it.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
    }

    @Test
    public void entryButtonsOpenTheToolsAndThePicturePickerLeadsToTheWallpaperEditor() throws IOException {
        // The entry buttons live in the home layout outside the list, so they are found from the
        // root view.
        View home = list.getRootView();
        home.findViewById(R.id.ib_btn1).performClick();
        assertEquals(EditAudioHomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        home.findViewById(R.id.ib_btn3).performClick();
        assertEquals(WallPaperActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        home.findViewById(R.id.ib_btn4).performClick();
        assertEquals(MyWorksHomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // Grants file access and installs the media store so the picker can list the files added
        // below.
        Host.grantAllFilesAccess();
        DeviceMediaStore.install();
        File picture = tmp.newFile("p.png");
        Files.copy(Paths.get("stubs/backend/files/cover/cover1.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DeviceMediaStore.add("images", picture);
        // An audio file is added as well; waiting for exactly one row in the picker checks that it
        // lists only pictures.
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 1, false));
        home.findViewById(R.id.ib_btn2).performClick();
        Intent ask = Host.nextStarted();
        PickerMediaActivity picker = Host.launch(ask);
        RecyclerView pictures = picker.findViewById(R.id.recyclerPickerMedia);
        Host.waitFor(() -> pictures.getChildCount() == 1);
        pictures.getChildAt(0).performClick();
        picker.findViewById(R.id.top_bar_right_text).performClick();
        // Passes the picker's answer back to the main activity, which then starts the wallpaper
        // editor.
        Shadows.shadowOf((Activity) list.getContext()).receiveResult(ask, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        Intent editor = Host.nextStarted();
        assertEquals(EditWallPaperActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the picked file's path under "Picture".
        assertEquals(picture.getPath(), editor.getStringExtra("Picture"));
    }

    @Test
    public void aRingtoneThatCannotBeReadDropsTheTipAndStaysStopped() throws IOException {
        // Builds the data source from the asset's descriptor, offset and length, as the player
        // does for a bundled ringtone, so the registered exception is thrown when row 1 is loaded.
        try (AssetFileDescriptor afd = app.getAssets().openFd(item(1).path)) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new IOException("unreadable"));
        }
        row(1, R.id.iv_play).performClick();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the failure the loading dialog is closed and the button stays on the play icon.
        assertTrue(RingHost.shows(row(1, R.id.iv_play), R.mipmap.icon_item_player));
    }
}
