/*
 * Exercises the ring-show program's audio editor screens end to end with real media files.
 * toolList writes audio files of given lengths into a temporary folder through
 * DeviceMediaPlayer.make, registers them with DeviceMediaStore and opens the tool list from the 首页
 * tab. next picks a tool, ticks rows and returns the intent that starts the tool screen, which
 * Host.launch then opens. After a save, savedWork checks the one output file, its media-scanner
 * entry and its RecordModel row, and DeviceMediaPlayer measures length, pitch or fades. Private
 * fields are read with ReflectionHelpers, so their names tie these tests to the screens' code.
 */
package rings.uwity.show;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.DeviceMediaPlayer;
import com.dalravik.bcut.down.DeviceMediaStore;
import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.entity.MergeModel;
import com.doris.media.picker.activity.PreviewVideoActivity;
import com.doris.media.picker.model.MediaPickerPreviewParameter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import rings.uwity.show.activity.AudioCutActivity;
import rings.uwity.show.activity.AudioMergeActivity;
import rings.uwity.show.activity.AudioMixActivity;
import rings.uwity.show.activity.AudioSpeedActivity;
import rings.uwity.show.activity.EditAudioHomeActivity;
import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.activity.MyWorksHomeActivity;
import rings.uwity.show.activity.RingWorksListActivity;
import rings.uwity.show.activity.ShowActivity;
import rings.uwity.show.entity.RecordModel;
import rings.uwity.show.fragment.RingtoneFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ring-show program's audio tools (the 首页 tab's first button: cut, merge, mix, speed) saving
 * into the app's audio folder as works, and 我的作品 (its fourth button) listing, playing,
 * previewing and deleting them; on files made with ffmpeg and listed by the device's media provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public class AudioWorksTest {
    /**
     * Holds every generated source file; JUnit creates it before each test and deletes it
     * afterwards, so names such as 0.mp3 can repeat between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The fakes and permissions are set before any screen is built, since each test opens its
        // screens right after this.
        Host.startBackend();
        DeviceMediaPlayer.install();
        DeviceMediaStore.install();
        // Adds an external storage directory so that paths built on external storage resolve under
        // Robolectric.
        ShadowEnvironment.addExternalDir("emulated");
        // All-files access is reported as allowed, so screens that check for it go straight on.
        Host.allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    /** A fade that reached its maximum can be set again once the range moves; the fade-out counts from the cut's start. */
    @Test
    public void cutSavesTheRangeFadingOutOnlyAndClosesTheToolList() throws IOException {
        // One 8-second file, shown as the only row of the tool list.
        EditAudioHomeActivity home = toolList(8);
        Intent ask = next(home, 1, R.id.rb_cut, AudioCutActivity.class);
        AudioCutActivity cut = Host.launch(ask);
        // The end label reaching 00:00:08 shows that the file has loaded and the range covers all
        // of it.
        Host.waitFor(() -> "00:00:08".equals(text(cut.findViewById(R.id.tv_crop_end))));
        View addOut = cut.findViewById(R.id.qib_add_out);
        addOut.performClick();
        addOut.performClick();
        // Two taps reach the fade-out's maximum for the full range, which disables the button.
        assertFalse(addOut.isEnabled());
        Host.drag(cut.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.5f);
        // Moving the range's start re-enables the button.
        assertTrue(addOut.isEnabled());
        addOut.performClick();
        cut.findViewById(R.id.qib_save).performClick();
        // The saved file must fade out only, with the fade lasting 4 seconds.
        DeviceMediaPlayer.assertFadesOutOnlyOver4Seconds(savedWork(cut));
        // Hands the tool list the OK result that the cut screen's request would return; the list
        // then closes itself.
        Shadows.shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(home.isFinishing());
    }

    /** Save tapped twice on an unchanged range: both tips close. */
    @Test
    public void cutTellsTwiceThatNothingChangedAndClosesBothTips() throws IOException {
        AudioCutActivity cut = Host.launch(next(toolList(4), 1, R.id.rb_cut, AudioCutActivity.class));
        Host.waitFor(() -> "00:00:04".equals(text(cut.findViewById(R.id.tv_crop_end))));
        cut.findViewById(R.id.qib_save).performClick();
        // Tapping save again while the first tip may still be up must not leave either one
        // showing.
        cut.findViewById(R.id.qib_save).performClick();
        // Lets a second of main-looper time pass so that timed dismissals run before the check.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** A selection under three seconds allows no fade. */
    @Test
    public void cutOfATwoSecondFileAddsNoFade() throws IOException {
        AudioCutActivity cut = Host.launch(next(toolList(2), 1, R.id.rb_cut, AudioCutActivity.class));
        Host.waitFor(() -> "00:00:02".equals(text(cut.findViewById(R.id.tv_crop_end))));
        // With 2 seconds, under the three-second minimum, both fade buttons stay disabled from the
        // start.
        assertFalse(cut.findViewById(R.id.qib_add_in).isEnabled());
        assertFalse(cut.findViewById(R.id.qib_add_out).isEnabled());
    }

    /** Pause keeps the place; leaving the screen stops its timer and releases its player. */
    @Test
    public void cutPausesInPlaceAndReleasesThePlayerOnLeaving() throws IOException {
        // Built through a controller, not Host.launch, so the test can step the lifecycle by hand.
        ActivityController<AudioCutActivity> screen = Robolectric.buildActivity(AudioCutActivity.class,
                next(toolList(8), 1, R.id.rb_cut, AudioCutActivity.class)).setup();
        AudioCutActivity cut = screen.get();
        Host.waitFor(() -> "00:00:08".equals(text(cut.findViewById(R.id.tv_crop_end))));
        // Read by field name; renaming mediaPlayer in the screen breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(cut, "mediaPlayer");
        assertPausesInPlace(player, cut.findViewById(R.id.qib_play));
        int at = player.getCurrentPosition();
        // A full leave-and-return cycle; after 50 ms of looper time the position must not have
        // moved, so returning does not resume playback.
        screen.pause().stop().restart().start().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(at, player.getCurrentPosition());
        screen.pause().stop().destroy();
        // Destroying the screen must null its executor field and release the player, which the
        // shadow reports as state END.
        assertEquals(null, ReflectionHelpers.getField(cut, "executor"));
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
    }

    @Test
    public void mergeJoinsTheTrimmedFilesAndCanAddMore() throws IOException {
        // Two files, 4 and 3 seconds long; the merge ticks both.
        EditAudioHomeActivity home = toolList(4, 3);
        AudioMergeActivity merge = Host.launch(next(home, 2, R.id.rb_combine, AudioMergeActivity.class));
        ViewGroup rows = merge.findViewById(R.id.ll_music_list);
        // The second row's length label showing 00:00:03 means both rows are loaded.
        Host.waitFor(() -> "00:00:03".equals(text(rows.getChildAt(1).findViewById(R.id.tv_time1))));
        rows.getChildAt(0).findViewById(R.id.item_ib_add).performClick();
        // The add button on a row opens the picker to bring in more files; the test only checks
        // that it was started.
        assertEquals("com.dalravik.bcut.down.activity.PickerMediaActivity", Host.nextStarted().getComponent().getClassName());
        // Dragging the first row's start handle a quarter of the way trims the 4-second file to 3
        // seconds.
        Host.drag(rows.getChildAt(0).findViewById(R.id.crop_view1), R.id.ll_crop_left, 0.25f);
        merge.findViewById(R.id.ib_save).performClick();
        // 3000 + 3000 ms: the trimmed first row plus the untrimmed second, within 200 ms.
        assertEquals(3000 + 3000, DeviceMediaPlayer.probeMillis(savedWork(merge)), 200);
    }

    /** After the first row is deleted, the row left plays only up to the end of its range. */
    @Test
    public void mergePlaysARowWithinItsRangeAfterAnEarlierRowIsDeleted() throws IOException {
        EditAudioHomeActivity home = toolList(4, 3);
        AudioMergeActivity merge = Host.launch(next(home, 2, R.id.rb_combine, AudioMergeActivity.class));
        ViewGroup rows = merge.findViewById(R.id.ll_music_list);
        Host.waitFor(() -> "00:00:03".equals(text(rows.getChildAt(1).findViewById(R.id.tv_time1))));
        // After the first row is deleted, the 3-second file becomes row 0.
        rows.getChildAt(0).findViewById(R.id.qib_delete1).performClick();
        // Pulling the end handle back by half leaves a range of roughly the first 1.5 seconds.
        Host.drag(rows.getChildAt(0).findViewById(R.id.crop_view1), R.id.ll_crop_right, -0.5f);
        rows.getChildAt(0).findViewById(R.id.qib_play).performClick();
        // The list is read by field name and cast unchecked; its entry 0 is the row left on
        // screen.
        MediaPlayer player = ((List<MergeModel>) ReflectionHelpers.getField(merge, "mergeList")).get(0).getMediaPlayer();
        assertTrue(player.isPlaying());
        // Playback must stop on its own at the range's end, then rewind to the range's start,
        // which is 0 since only the end moved.
        Host.waitFor(() -> !player.isPlaying());
        assertEquals("rewound to the range's start", 0, player.getCurrentPosition());
    }

    /** Once the row has played to its range's end, the 50 ms poll stops; a paused row keeps its place. */
    @Test
    public void mergeStopsPollingAtTheRangeEndAndPausesInPlace() throws IOException {
        AudioMergeActivity merge = Host.launch(next(toolList(4, 3), 2, R.id.rb_combine, AudioMergeActivity.class));
        ViewGroup rows = merge.findViewById(R.id.ll_music_list);
        Host.waitFor(() -> "00:00:03".equals(text(rows.getChildAt(1).findViewById(R.id.tv_time1))));
        // The second row's player, taken before its end handle is moved.
        MediaPlayer player = ((List<MergeModel>) ReflectionHelpers.getField(merge, "mergeList")).get(1).getMediaPlayer();
        Host.drag(rows.getChildAt(1).findViewById(R.id.crop_view1), R.id.ll_crop_right, -0.5f);
        rows.getChildAt(1).findViewById(R.id.qib_play).performClick();
        Host.waitFor(() -> !player.isPlaying());
        // An empty scheduler queue means the 50 ms poll was not scheduled again once the row
        // stopped.
        assertTrue(((ScheduledThreadPoolExecutor) ReflectionHelpers.getField(merge, "scheduler")).getQueue().isEmpty());
        // The same row then plays and pauses in place, as in the cut test.
        assertPausesInPlace(player, rows.getChildAt(1).findViewById(R.id.qib_play));
    }

    /** Deleting a row releases its player; leaving the screen shuts the poll down and releases the rest. */
    @Test
    public void mergeReleasesThePlayersAndStopsThePollOnLeaving() throws IOException {
        ActivityController<AudioMergeActivity> screen = Robolectric.buildActivity(AudioMergeActivity.class,
                next(toolList(4, 3), 2, R.id.rb_combine, AudioMergeActivity.class)).setup();
        ViewGroup rows = screen.get().findViewById(R.id.ll_music_list);
        Host.waitFor(() -> "00:00:03".equals(text(rows.getChildAt(1).findViewById(R.id.tv_time1))));
        List<MergeModel> list = ReflectionHelpers.getField(screen.get(), "mergeList");
        MediaPlayer first = list.get(0).getMediaPlayer();
        MediaPlayer second = list.get(1).getMediaPlayer();
        // Deleting the first row must release its player at once, before the screen is left.
        rows.getChildAt(0).findViewById(R.id.qib_delete1).performClick();
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(first).getState());
        // Playing the remaining row starts the poll, so there is something for destroy to shut
        // down.
        rows.getChildAt(0).findViewById(R.id.qib_play).performClick();
        ScheduledThreadPoolExecutor poll = ReflectionHelpers.getField(screen.get(), "scheduler");
        screen.pause().stop().destroy();
        assertTrue(poll.isShutdown());
        // The row still on screen is released on destroy.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(second).getState());
    }

    @Test
    public void mixLastsAsTheLongerPartAndLeavesTheUsersFiles() throws IOException {
        // Two files, 4 and 2 seconds long.
        EditAudioHomeActivity home = toolList(4, 2);
        AudioMixActivity mix = Host.launch(next(home, 2, R.id.rb_mix, AudioMixActivity.class));
        RecyclerView rows = mix.findViewById(R.id.rv_audio);
        Host.waitFor(() -> rows.getChildCount() == 2);
        // The 4-second part is trimmed by a quarter to 3 seconds, still longer than the 2-second
        // one.
        Host.drag(rows.getChildAt(0).findViewById(R.id.crop_view1), R.id.ll_crop_left, 0.25f);
        mix.findViewById(R.id.qib_save).performClick();
        // The mix lasts as long as its longer part, 3000 ms, within 150 ms.
        assertEquals(3000, DeviceMediaPlayer.probeMillis(savedWork(mix)), 150);
        // The source files in the temporary folder must still exist after the save.
        assertTrue(new File(tmp.getRoot(), "0.mp3").exists() && new File(tmp.getRoot(), "1.mp3").exists());
    }

    /** A deletion puts the rows left back to their full range, and they show it. */
    @Test
    public void mixShowsTheFullRangeAfterADeletion() throws IOException {
        AudioMixActivity mix = Host.launch(next(toolList(4, 2), 2, R.id.rb_mix, AudioMixActivity.class));
        RecyclerView rows = mix.findViewById(R.id.rv_audio);
        Host.waitFor(() -> rows.getChildCount() == 2);
        Host.drag(rows.getChildAt(0).findViewById(R.id.crop_view1), R.id.ll_crop_left, 0.25f);
        // The trimmed row shows 3 seconds before the deletion.
        assertEquals("00:00:03", text(rows.getChildAt(0).findViewById(R.id.tv_time1)));
        rows.getChildAt(1).findViewById(R.id.qib_delete1).performClick();
        // After the second row goes, the trimmed row is back to its full 4 seconds.
        Host.waitFor(() -> rows.getChildCount() == 1 && "00:00:04".equals(text(rows.getChildAt(0).findViewById(R.id.tv_time1))));
    }

    @Test
    public void mixReleasesItsPlayerOnLeaving() throws IOException {
        ActivityController<AudioMixActivity> screen = Robolectric.buildActivity(AudioMixActivity.class,
                next(toolList(4, 2), 2, R.id.rb_mix, AudioMixActivity.class)).setup();
        // The mix screen keeps one player in the field named player, read by name.
        MediaPlayer player = ReflectionHelpers.getField(screen.get(), "player");
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
    }

    @Test
    public void speedSavesTheRangeAtTheChosenTempo() throws IOException {
        EditAudioHomeActivity home = toolList(4);
        AudioSpeedActivity speed = Host.launch(next(home, 1, R.id.rb_speed, AudioSpeedActivity.class));
        // A quarter off the start of the 4-second file leaves a 3-second range.
        Host.drag(speed.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.25f);
        speed.findViewById(R.id.qib_add_speed).performClick();
        // One tap on the speed button shows x0.5.
        assertEquals("x0.5", text(speed.findViewById(R.id.tv_speed_v)));
        speed.findViewById(R.id.qib_save).performClick();
        // 3 seconds played at half speed last 6 seconds, so 6000 ms within 200 ms.
        assertEquals(6000, DeviceMediaPlayer.probeMillis(savedWork(speed)), 200);
    }

    /** Two semitones up on a 44.1 kHz file: 440 Hz becomes about 494 Hz at the same length, saved as a work. */
    @Test
    public void speedRaisesTheToneAndSavesAWork() throws IOException {
        EditAudioHomeActivity home = toolList(4);
        Intent ask = next(home, 1, R.id.rb_speed, AudioSpeedActivity.class);
        AudioSpeedActivity speed = Host.launch(ask);
        speed.findViewById(R.id.qib_add_tone).performClick();
        speed.findViewById(R.id.qib_add_tone).performClick();
        // Each tap raises the tone by one; two taps show 2.
        assertEquals("2", text(speed.findViewById(R.id.tv_tone_v)));
        speed.findViewById(R.id.qib_save).performClick();
        String out = savedWork(speed);
        // The pitch change keeps the 4-second length.
        assertEquals(4000, DeviceMediaPlayer.probeMillis(out), 150);
        // Two semitones multiply the frequency by 2^(2/12), about 1.1225: 440 × 1.1225 ≈ 493.9,
        // hence 494 within 10 Hz.
        assertEquals(494, DeviceMediaPlayer.hertz(DeviceMediaPlayer.samples(out)), 10);
        // The speed screen also reports RESULT_OK to the screen that started it.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(speed).getResultCode());
    }

    @Test
    public void worksListPlaysPreviewsAndDeletesAfterConfirming() throws IOException {
        File audio = DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 2, false);
        File video = DeviceMediaPlayer.make(tmp.newFile("v.mp4"), 2, true);
        // One audio and one video work are recorded in the database; each list should show only
        // its own kind.
        RecordModel.addAudio(audio.getPath()).save();
        RecordModel.addVideo(video.getPath()).save();
        // The fourth button on the 首页 tab opens the works home.
        MyWorksHomeActivity works = Host.launch(tap(R.id.ib_btn4));
        works.findViewById(R.id.ib_ring).performClick();
        RingWorksListActivity rings = Host.launch(Host.nextStarted());
        RecyclerView list = rings.findViewById(R.id.my_rv);
        // Only the audio record appears in the ring list, so exactly one row is waited for.
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals("a.mp3", text(list.getChildAt(0).findViewById(R.id.tv_name)));
        list.getChildAt(0).performClick();
        // Tapping a row plays it through the screen's mediaPlayer field.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(rings, "mediaPlayer")).isPlaying());

        // Ticking the row's check box selects it for the delete button.
        list.getChildAt(0).findViewById(R.id.item_img_check).performClick();
        rings.findViewById(R.id.ib_del).performClick();
        // The delete asks for confirmation; the click helper presses the dialog's 確定 text.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // No record with type "3" may remain, and the empty-list label must show.
        assertEquals(0, LitePal.where("type=?", "3").find(RecordModel.class).size());
        assertEquals(View.VISIBLE, rings.findViewById(R.id.tv_no_data).getVisibility());

        works.findViewById(R.id.ib_show).performClick();
        RingWorksListActivity videos = Host.launch(Host.nextStarted());
        RecyclerView list2 = videos.findViewById(R.id.my_rv);
        Host.waitFor(() -> list2.getChildCount() == 1);
        list2.getChildAt(0).performClick();
        Intent preview = Host.nextStarted();
        // A video work opens the picker library's video preview with the file's path.
        assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video.getPath(), ((MediaPickerPreviewParameter) preview.getParcelableExtra("MediaPickerPreviewParameter")).getPath());

        // A picture work points at a PNG in the source tree, resolved from the directory the tests
        // run in.
        RecordModel.addPic(new File("src/main/res/mipmap/sticker1.png").getAbsolutePath()).save();
        works.findViewById(R.id.ib_wp).performClick();
        RingWorksListActivity pictures = Host.launch(Host.nextStarted());
        RecyclerView list3 = pictures.findViewById(R.id.my_rv);
        Host.waitFor(() -> list3.getChildCount() == 1);
        list3.getChildAt(0).performClick();
        ShowActivity picture = Host.launch(Host.nextStarted());
        // A work opened from the list hides both the save and the download button.
        assertFalse("a work is only looked at", picture.findViewById(R.id.ib_save).isShown());
        assertFalse(picture.findViewById(R.id.ib_download).isShown());
    }

    @Test
    public void worksListReleasesItsPlayerOnLeaving() throws IOException {
        RecordModel.addAudio(DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 2, false).getPath()).save();
        Host.launch(tap(R.id.ib_btn4)).findViewById(R.id.ib_ring).performClick();
        // The intent started by ib_ring is built through a controller so that destroy can be
        // driven.
        ActivityController<RingWorksListActivity> screen = Robolectric.buildActivity(RingWorksListActivity.class, Host.nextStarted()).setup();
        RecyclerView list = screen.get().findViewById(R.id.my_rv);
        Host.waitFor(() -> list.getChildCount() == 1);
        // Tapping the row starts playback, so there is a player to release.
        list.getChildAt(0).performClick();
        MediaPlayer player = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
    }

    /** Plays past the first second, pauses, and checks that the place stands while the screen's timer ticks. */
    private static void assertPausesInPlace(MediaPlayer player, View play) {
        play.performClick();
        // Waits for at least one second of playback, so the paused position differs from the
        // start.
        Host.waitFor(() -> player.getCurrentPosition() >= 1000);
        play.performClick();
        int at = player.getCurrentPosition();
        // 300 ms of wall-clock time during which the position must stay where the pause left it.
        long until = System.currentTimeMillis() + 300;
        Host.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(at, player.getCurrentPosition());
    }

    /** Taps the button on the 首页 tab of the main screen and returns the screen it starts. */
    private Intent tap(int button) {
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        Fragment home = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RingtoneFragment).findFirst().get();
        home.requireView().findViewById(button).performClick();
        // Returns the intent rather than launching it, so callers decide how the screen is built.
        return Host.nextStarted();
    }

    /** Opens the tool list from the 首页 tab with audio files of the lengths (0.mp3, 1.mp3, ...) on the device. */
    private EditAudioHomeActivity toolList(int... seconds) throws IOException {
        for (int i = 0; i < seconds.length; i++) {
            // Files are named by index, so the i-th length becomes i.mp3, registered as audio.
            DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile(i + ".mp3"), seconds[i], false));
        }
        EditAudioHomeActivity home = Host.launch(tap(R.id.ib_btn1));
        RecyclerView list = home.findViewById(R.id.rv_data);
        // Waits until the list shows one row per file.
        Host.waitFor(() -> list.getChildCount() == seconds.length);
        return home;
    }

    /** Chooses the tool, ticks the first rows, goes on and returns the tool screen's intent. */
    private static Intent next(EditAudioHomeActivity home, int rows, int tool, Class<?> screen) {
        // The tool is chosen before any row is ticked.
        home.findViewById(tool).performClick();
        RecyclerView list = home.findViewById(R.id.rv_data);
        for (int i = 0; i < rows; i++) {
            // A tick redraws the list; the next row answers once it is laid out again.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list.getChildAt(i).performClick();
        }
        // ib_btn goes on to the chosen tool with the ticked rows.
        home.findViewById(R.id.ib_btn).performClick();
        Intent intent = Host.nextStarted();
        // Fails here if the ticked rows did not lead to the expected tool screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The one file the tool saved into the app's audio folder, scanned and recorded as an audio work. */
    private static String savedWork(Activity tool) {
        // The tool finishes itself once the save is done, so the output is only checked after
        // that.
        Host.waitFor(tool::isFinishing);
        File[] files = new File(App.getContext().getMusicPath()).listFiles();
        // Exactly one file may be in the music folder, so the tool leaves no other copies there.
        assertEquals(1, files.length);
        String path = files[0].getPath();
        // The path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        List<RecordModel> works = LitePal.where("path=?", path).find(RecordModel.class);
        assertEquals(1, works.size());
        // The saved file has one record, of type AUDIO.
        assertEquals(RecordModel.AUDIO, works.get(0).getType());
        return path;
    }


    /** Clicks the view under root that shows the words. */
    private static boolean click(View root, String words) {
        // Only a TextView whose whole text equals the words is clicked.
        if (root instanceof TextView && words.equals(text(root))) {
            return root.performClick();
        }
        // Depth-first; the search stops at the first view whose click was handled, and the loop
        // does not run for views that are not groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            // Passes up what performClick returned, true only when a click listener ran.
            if (click(((ViewGroup) root).getChildAt(i), words)) {
                return true;
            }
        }
        return false;
    }

    private static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
