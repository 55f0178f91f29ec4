/*
 * Exercises the call-show video editor end to end in Robolectric, with DeviceMediaPlayer and
 * DeviceMediaRetriever shadowing media playback and probing, and DeviceMediaStore supplying the
 * files the picker lists. Each test opens the editor, either through the 来电秀 tab's pen button or
 * with the same intent the button builds, and works one panel: trim, append, music or speed. A
 * panel's result is read back through shown, which waits for the panel container to empty and
 * returns the path the VideoView was given. Media pickers started by the editor are driven by
 * pick, which hands the picker's result back by hand.
 */
package rings.uwity.show;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.DeviceMediaPlayer;
import com.dalravik.bcut.down.DeviceMediaRetriever;
import com.dalravik.bcut.down.DeviceMediaStore;
import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.activity.PickerMediaActivity;
import com.dalravik.bcut.down.entity.MediaModel;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;

import rings.uwity.show.activity.EditRingVideoActivity;
import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.fragment.RingShowFragment;
import rings.uwity.show.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The call-show video editor (来电秀 pen button): its four panels, each making the video that the screen then shows, and saving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaPlayer.class, DeviceMediaRetriever.class})
public class RingVideoEditorTest {
    // Holds the generated media files; JUnit deletes the folder after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.startBackend();
        DeviceMediaPlayer.install();
        DeviceMediaStore.install();
        // Setup order: start the backend, install the media shadows and the media store, then
        // grant all-files access so the picker can list what tests add.
        Host.grantAllFilesAccess();
    }

    @Test
    public void penButtonOpensTheTrimPanelAndSaveOffersTheTrimmedVideoAsCallShow() throws IOException {
        // A 2 s clip in the video store; the picker opened by the pen button lists it as row 0.
        DeviceMediaStore.add("video", DeviceMediaPlayer.make(tmp.newFile("a.mp4"), 2, true));
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        ((QMUITabSegment) main.findViewById(R.id.tabs)).selectTab(1);
        Fragment page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RingShowFragment).findFirst().get();
        page.requireView().findViewById(R.id.top_bar_right_image).performClick();
        pick(main, 0);
        EditRingVideoActivity editor = Host.launch(Host.nextStarted());
        Host.waitFor(() -> editor.findViewById(R.id.qib_sure_edit) != null);
        // While the first trim panel is open, the tool row is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.ll_tools).getVisibility());

        View bar = editor.findViewById(R.id.video_crop_seek_bar);
        // Dragging the bar's right end to its middle keeps half of the 2 s clip, so the result
        // probes at about 1000 ms.
        drag(bar, bar.getWidth(), bar.getWidth() / 2f);
        editor.findViewById(R.id.qib_sure_edit).performClick();
        String trimmed = shown(editor);
        assertEquals(1000, DeviceMediaPlayer.probeMillis(trimmed), 150);

        // Setting a call show needs these phone permissions and the dialer role; without them the
        // save would not reach the preference checked below.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ANSWER_PHONE_CALLS,
                "com.android.voicemail.permission.ADD_VOICEMAIL", Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_SETTINGS);
        RoleManager roles = app.getSystemService(RoleManager.class);
        Shadows.shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        Shadows.shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        // Saves the shown video; the path then appears under "showPath" in the "myShow"
        // preferences.
        editor.findViewById(R.id.top_bar_right_text).performClick();
        PreferenceHelper show = new PreferenceHelper(app, "myShow");
        Host.waitFor(() -> !show.getString("showPath", "").isEmpty());
        File saved = new File(show.getString("showPath", ""));
        // The saved file sits in the app's video folder, was handed to the media scanner, and has
        // the trimmed length.
        assertEquals(App.getInstance().getVideoPath(), saved.getParent());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertEquals(DeviceMediaPlayer.probeMillis(trimmed), DeviceMediaPlayer.probeMillis(saved.getPath()));
    }

    /** The trim panel that opens first is confirmed as it is; the append panel then joins half of that copy and a picked video. */
    @Test
    public void appendJoinsTheTrimmedClipAndThePickedVideo() throws IOException {
        // A 1 s video for the append panel to pick.
        DeviceMediaStore.add("video", DeviceMediaPlayer.make(tmp.newFile("b.mp4"), 1, true));
        EditRingVideoActivity editor = open(DeviceMediaPlayer.make(tmp.newFile("a.mp4"), 2, true));
        // Confirms the first trim panel unchanged, so the 2 s clip is what the append panel starts
        // from.
        editor.findViewById(R.id.qib_sure_edit).performClick();
        shown(editor);
        assertAppendJoinsHalfAndThePick(editor);
    }

    /** A clip named without a dot, in a folder whose name has one, is cut and joined. */
    @Test
    public void appendCutsAClipFromAFolderWithADotInItsName() throws IOException {
        DeviceMediaStore.add("video", DeviceMediaPlayer.make(tmp.newFile("b.mp4"), 1, true));
        // The clip named "a", with no extension, goes into a folder named "my.clips", so the only
        // dot in its path is in the folder name.
        File clip = new File(tmp.newFolder("my.clips"), "a");
        assertTrue(DeviceMediaPlayer.make(tmp.newFile("a.mp4"), 2, true).renameTo(clip));
        EditRingVideoActivity editor = open(clip);
        // Closing the first panel instead of confirming it leaves the original clip on screen.
        editor.findViewById(R.id.qib_close_edit).performClick();
        assertAppendJoinsHalfAndThePick(editor);
    }

    /** In the append panel: half of the clip, then the first picked video, joined into 2 s. */
    private static void assertAppendJoinsHalfAndThePick(EditRingVideoActivity editor) {
        panel(editor, R.id.tv_append, R.id.iv_sure);
        View bar = editor.findViewById(R.id.video_crop_seek_bar);
        // Halves the 2 s clip to 1 s; with the 1 s pick the joined video is about 2000 ms, within
        // 200 ms.
        drag(bar, bar.getWidth(), bar.getWidth() / 2f);
        editor.findViewById(R.id.ib_add_more).performClick();
        pick(editor, 0);
        editor.findViewById(R.id.iv_sure).performClick();
        assertEquals(2000, DeviceMediaPlayer.probeMillis(shown(editor)), 200);
    }

    @Test
    public void musicReplacesTheSoundWithThePickedTrack() throws IOException {
        // 1.5 s of music against a 3 s video, so the end of the video has no music under it.
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("m.mp3"), 1.5, false));
        EditRingVideoActivity editor = open(DeviceMediaPlayer.make(tmp.newFile("a.mp4"), 3, true));
        editor.findViewById(R.id.qib_close_edit).performClick();
        panel(editor, R.id.tv_music, R.id.ib_add);
        editor.findViewById(R.id.ib_add).performClick();
        pick(editor, 0);
        editor.findViewById(R.id.qib_sure_speed).performClick();
        short[] sound = DeviceMediaPlayer.samples(shown(editor));
        // Loud in the earlier sample window and near silent in the later one, which the assertion
        // message places after the music ends.
        assertTrue(DeviceMediaPlayer.rms(sound, 2000, 10000) > 1000);
        assertTrue("the video's own tone is gone after the 1.5 s of music", DeviceMediaPlayer.rms(sound, 16000, 22000) < 50);
    }

    /** The music panel closed while the picked track is still being cut: the screen keeps its video. */
    @Test
    public void musicClosedWhileCuttingLeavesTheVideo() throws IOException {
        // Music as long as the 3 s video, so cutting it takes a while and is still running when
        // the panel closes.
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("m.mp3"), 3, false));
        File video = DeviceMediaPlayer.make(tmp.newFile("a.mp4"), 3, true);
        EditRingVideoActivity editor = open(video);
        editor.findViewById(R.id.qib_close_edit).performClick();
        panel(editor, R.id.tv_music, R.id.ib_add);
        editor.findViewById(R.id.ib_add).performClick();
        pick(editor, 0);
        // Runs the pending main-looper work so the picked track reaches the panel before the crop
        // is dragged.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Moves the crop's left handle to the middle, so confirming starts a cut of the track.
        Host.drag(editor.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.5f);
        editor.findViewById(R.id.qib_sure_speed).performClick();
        // Closes the panel straight after confirming, while that cut is still in progress.
        editor.findViewById(R.id.qib_close_speed).performClick();
        // Waits four real seconds so a late cut result would have time to reach the screen before
        // the check.
        long end = System.currentTimeMillis() + 4000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        // The screen still shows the original file, so the late result did not replace it.
        assertEquals(video.getPath(), shown(editor));
    }

    /** A tap on the scale's last tick chooses 4.0x. */
    @Test
    public void speedExportsAtTheShownSpeed() throws IOException {
        // A 4 s clip, so 4.0x gives about 1 s.
        EditRingVideoActivity editor = open(DeviceMediaPlayer.make(tmp.newFile("a.mp4"), 4, true));
        editor.findViewById(R.id.qib_close_edit).performClick();
        panel(editor, R.id.tv_speed, R.id.tv_data);
        // The panel opens at 0.5x.
        assertEquals("0.5x", ((TextView) editor.findViewById(R.id.tv_data)).getText().toString());
        View scale = editor.findViewById(R.id.speed_view);
        // The scale leaves a margin of 8 dp at each end, scaled by the screen density.
        float radius = 8 * scale.getResources().getDisplayMetrics().density;
        // The usable width is split into 71 equal steps and tick 70 is the last; for example, a
        // width of 720 at density 2 gives a radius of 16 and 688 × 70 / 71 + 16 ≈ 694.3.
        float lastTick = 70 * (scale.getWidth() - 2 * radius) / 71 + radius;
        long now = SystemClock.uptimeMillis();
        scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lastTick, 1, 0));
        assertEquals("4.0x", ((TextView) editor.findViewById(R.id.tv_data)).getText().toString());
        editor.findViewById(R.id.qib_sure_speed).performClick();
        // 4 s played at 4.0x comes out at about 1000 ms, within 150 ms.
        assertEquals(1000, DeviceMediaPlayer.probeMillis(shown(editor)), 150);
    }

    /** Starts the editor as the pen button does, with the picked video as "MediaModel1" and the picker's request code. */
    private EditRingVideoActivity open(File video) {
        // The picked video goes in as "MediaModel1", and "code" carries the picker's request code
        // 0.
        Intent intent = new Intent(app, EditRingVideoActivity.class)
                .putExtra("MediaModel1", new MediaModel(video.getPath(), video.getName(), "", 2)).putExtra("code", 0);
        EditRingVideoActivity editor = Host.launch(intent);
        // The first panel is ready once its confirm button exists.
        Host.waitFor(() -> editor.findViewById(R.id.qib_sure_edit) != null);
        return editor;
    }

    /** Opens a panel from the tool row, which shows again once the previous panel closed. */
    private static void panel(Activity editor, int tool, int panelView) {
        // The tool row shows again only after the previous panel has closed, so this wait orders
        // one panel after the next.
        Host.waitFor(() -> editor.findViewById(R.id.ll_tools).getVisibility() == View.VISIBLE);
        editor.findViewById(tool).performClick();
        Host.waitFor(() -> editor.findViewById(panelView) != null);
    }

    /** Waits until a panel has handed its new video to the screen and closed; returns the shown video. */
    private static String shown(Activity editor) {
        // An empty panel container means the panel handed over its video and removed itself.
        Host.waitFor(() -> ((ViewGroup) editor.findViewById(R.id.fl_panel)).getChildCount() == 0);
        return Shadows.shadowOf((VideoView) editor.findViewById(R.id.video_view)).getVideoPath();
    }

    // Down, move and up at the same time and at y = 1; only the x positions matter to the bar.
    private static void drag(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 1, 0));
    }

    /** Opens the picker that the caller started, picks the row, and hands its answer back. */
    private static void pick(Activity caller, int position) {
        // The intent the caller started is both the picker's launch intent and the key that
        // receiveResult matches.
        Intent ask = Host.nextStarted();
        PickerMediaActivity picker = Host.launch(ask);
        RecyclerView list = picker.findViewById(R.id.recyclerPickerMedia);
        Host.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(position).performClick();
        picker.findViewById(R.id.top_bar_right_text).performClick();
        ShadowActivity answer = Shadows.shadowOf(picker);
        // Robolectric does not deliver activity results by itself, so the picker's code and intent
        // are passed to the caller by hand.
        Shadows.shadowOf(caller).receiveResult(ask, answer.getResultCode(), answer.getResultIntent());
    }
}
