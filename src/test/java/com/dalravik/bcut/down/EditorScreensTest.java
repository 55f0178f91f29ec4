/*
 * Drives five editor screens (adjust, fade, speed, transform and voice) under Robolectric with
 * real tones made by ffmpeg. What each screen saves is checked with ffprobe and with sample
 * analysis. The tests also check that pausing keeps the seek bar's place and that closing a screen
 * ends its timer threads and releases its player. A test makes a tone, opens the screen through
 * open or control, clicks views by id, and then calls saved. saved waits for the screen to finish
 * and returns the single path handed to the media scanner. The shared helpers are package-visible
 * and can be reused by other screen tests.
 */
package com.dalravik.bcut.down;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.activity.AdjustActivity;
import com.dalravik.bcut.down.activity.FadeActivity;
import com.dalravik.bcut.down.activity.SpeedActivity;
import com.dalravik.bcut.down.activity.TransformActivity;
import com.dalravik.bcut.down.activity.VoiceActivity;
import com.dalravik.bcut.down.entity.MediaModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adjust, fade, speed, format and voice screens, each opened with a picked file and saving its job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public class EditorScreensTest {
    /**
     * Each test gets a fresh folder, so the fixed names a.mp3 and b.mp3 never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Installed before any screen opens, so players prepared by the screens get ffprobe
        // durations for their files.
        DeviceMediaPlayer.install();
        Host.grantAllFilesAccess();
    }

    @Test
    public void adjustSavesAtTheChosenSampleRateAndBitrate() throws IOException {
        AdjustActivity screen = open(AdjustActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false));
        // Index 4 in each dialog is expected to give 22050 Hz and 128000 b/s, as the assertions
        // below check.
        choose(screen, R.id.qtv_ar, 4);
        choose(screen, R.id.qtv_ab, 4);
        screen.findViewById(R.id.qib_save).performClick();
        String out = saved(screen);
        // probe returns ffprobe's text, so the numbers are compared as strings.
        assertEquals("22050", probe(out, "stream=sample_rate"));
        assertEquals("128000", probe(out, "stream=bit_rate"));
    }

    @Test
    public void adjustPauseKeepsThePlace() throws IOException {
        // An 8 s tone leaves time for playback to pass one second and still be playing when it is
        // paused.
        assertPauseKeepsThePlace(open(AdjustActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 8, false)), R.id.qib_play, R.id.sb_music);
    }

    @Test
    public void adjustStopsItsTimerWhenLeft() throws IOException {
        assertTimerEndsOnClose(control(AdjustActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), R.id.qib_play);
    }

    @Test
    public void adjustReleasesItsPlayerWhenLeft() throws IOException {
        assertReleasedOnClose(control(AdjustActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), "mediaPlayer");
    }

    /** A fade that reached its maximum can be set again once the range moves; the fades count from the cut's start. */
    @Test
    public void fadeSavesTheRangeFadingOutOnly() throws IOException {
        FadeActivity screen = open(FadeActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 8, false));
        View addOut = screen.findViewById(R.id.qib_add_out);
        // Two clicks take the fade-out to its maximum, which disables the button.
        addOut.performClick();
        addOut.performClick();
        assertFalse(addOut.isEnabled());
        // Moving the left handle to the middle leaves a 4 s range of the 8 s tone. That is the
        // length the final check expects, with full volume at its start.
        Host.drag(screen.findViewById(R.id.cropView), R.id.ll_crop_left, 0.5f);
        assertTrue(addOut.isEnabled());
        addOut.performClick();
        screen.findViewById(R.id.export).performClick();
        DeviceMediaPlayer.assertFadesOutOnlyOver4Seconds(saved(screen));
    }

    @Test
    public void fadeOffersNoFadeUnderThreeSeconds() throws IOException {
        // A 2 s tone is under three seconds, so both fade buttons start disabled.
        FadeActivity screen = open(FadeActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 2, false));
        assertFalse(screen.findViewById(R.id.qib_add_in).isEnabled());
        assertFalse(screen.findViewById(R.id.qib_add_out).isEnabled());
    }

    @Test
    public void fadeStartsWithoutFadesOnARepickedFile() throws IOException {
        FadeActivity screen = open(FadeActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 8, false));
        // A fade-out set on the first file must not carry over to the file picked next.
        screen.findViewById(R.id.qib_add_out).performClick();
        screen.findViewById(R.id.selectMusic).performClick();
        File b = DeviceMediaPlayer.make(tmp.newFile("b.mp3"), 4, false);
        ArrayList<MediaModel> picked = new ArrayList<>(List.of(new MediaModel(b.getPath(), b.getName(), "", 1)));
        // The reply carries b under "PickerMediaOptions" with result code 1000.
        shadowOf(screen).receiveResult(Host.nextStarted(), 1000, new Intent().putParcelableArrayListExtra("PickerMediaOptions", picked));
        // The total reading four seconds shows that b is loaded; only then is the fade-out label
        // checked.
        Host.waitFor(() -> "全部：00:00:04".equals(((TextView) screen.findViewById(R.id.tv_all)).getText().toString()));
        assertEquals("0秒", ((TextView) screen.findViewById(R.id.tv_time_out_v)).getText().toString());
    }

    @Test
    public void fadePauseKeepsThePlace() throws IOException {
        assertPauseKeepsThePlace(open(FadeActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 8, false)), R.id.play, R.id.sb_music);
    }

    @Test
    public void speedSavesTheRangeAtHalfSpeed() throws IOException {
        SpeedActivity screen = open(SpeedActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 4, false));
        // A quarter of 4 s is cut from the start, leaving 3 s; at half speed this becomes 6 s,
        // within 200 ms.
        Host.drag(screen.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.25f);
        screen.findViewById(R.id.qib_add_speed).performClick();
        screen.findViewById(R.id.qib_save).performClick();
        assertEquals(6000, DeviceMediaPlayer.probeMillis(saved(screen)), 200);
    }

    /** Two semitones up on a 44.1 kHz file: 440 Hz becomes about 494 Hz, at the same length. */
    @Test
    public void speedRaisesTheToneKeepingTheLength() throws IOException {
        SpeedActivity screen = open(SpeedActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 4, false));
        // Each click is one semitone, and two give a factor of 2^(2/12) ≈ 1.1225. So 440 Hz
        // becomes about 494 Hz.
        screen.findViewById(R.id.qib_add_tone).performClick();
        screen.findViewById(R.id.qib_add_tone).performClick();
        screen.findViewById(R.id.qib_save).performClick();
        String out = saved(screen);
        assertEquals(4000, DeviceMediaPlayer.probeMillis(out), 150);
        // For 4 s at 8000 Hz there are 32000 samples. A 494 Hz tone crosses zero about 3952 times,
        // and 3952 × 8000 / 32000 / 2 = 494.
        assertEquals(494, DeviceMediaPlayer.hertz(DeviceMediaPlayer.samples(out)), 10);
    }

    @Test
    public void speedPauseKeepsThePosition() throws IOException {
        assertPauseKeepsThePlace(open(SpeedActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), R.id.qib_play, R.id.sb_music);
    }

    @Test
    public void speedReleasesItsPlayerWhenClosed() throws IOException {
        assertReleasedOnClose(control(SpeedActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), "mediaPlayer");
    }

    @Test
    public void transformSavesTheRangeAsWav() throws IOException {
        TransformActivity screen = open(TransformActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false));
        // Row 1 of the format list is expected to be WAV, which ffprobe reports as format name
        // "wav".
        pick(screen.findViewById(R.id.recycler_transform), 1);
        screen.findViewById(R.id.imgBtn_transform).performClick();
        assertEquals("wav", probe(saved(screen), "format=format_name"));
    }

    @Test
    public void transformPauseKeepsThePosition() throws IOException {
        assertPauseKeepsThePlace(open(TransformActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), R.id.imgBtn_playback, R.id.sb_music);
    }

    @Test
    public void transformEndsItsTimerWhenClosed() throws IOException {
        assertTimerEndsOnClose(control(TransformActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), R.id.imgBtn_playback);
    }

    @Test
    public void transformReleasesItsPlayerWhenClosed() throws IOException {
        assertReleasedOnClose(control(TransformActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), "mediaPlayer");
    }

    /** The preview leaves the chosen range as it is; "萝莉" raises 440 Hz by six semitones, to about 622 Hz. */
    @Test
    public void voiceSavesTheRangeWithTheChosenEffect() throws IOException {
        VoiceActivity screen = open(VoiceActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 4, false));
        // Half of the 4 s tone leaves a 2 s range, which both the label and the saved length must
        // show.
        Host.drag(screen.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.5f);
        // Picking row 3 opens a preview dialog; its closing marks the end of the effect run.
        pick(screen.findViewById(R.id.recycler_voice), 3);
        Dialog preview = ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !preview.isShowing());
        assertEquals("已选：00:00:02", ((TextView) screen.findViewById(R.id.tv_crop)).getText().toString());
        screen.findViewById(R.id.btn_save).performClick();
        String out = saved(screen);
        assertEquals(2000, DeviceMediaPlayer.probeMillis(out), 150);
        // Six semitones give a factor of 2^(6/12) ≈ 1.414, so 440 Hz becomes about 622 Hz.
        assertEquals(622, DeviceMediaPlayer.hertz(DeviceMediaPlayer.samples(out)), 12);
    }

    /** Back to no effect, then an effect whose run fails (its temp folder is a file): the save keeps the picked file. */
    @Test
    public void voiceSaveAfterAFailedEffectKeepsThePickedFile() throws IOException {
        File audio = DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 4, false);
        VoiceActivity screen = open(VoiceActivity.class, audio);
        RecyclerView effects = screen.findViewById(R.id.recycler_voice);
        // An effect run followed by row 0, which is no effect, sets up the state in which the
        // failing run follows.
        preview(effects, 3);
        pick(effects, 0);
        File temp = new File(App.getContext().getTempPath()), aside = new File(temp.getPath() + "-aside");
        // The temp folder is moved aside and replaced by a plain file of the same name, so the
        // next effect run fails.
        assertTrue(temp.renameTo(aside) && temp.createNewFile());
        preview(effects, 3);
        // The folder is put back before saving, so only the effect run failed, not the save.
        assertTrue(temp.delete() && aside.renameTo(temp));
        screen.findViewById(R.id.btn_save).performClick();
        saved(screen);
        // The picked source file must still exist after the save.
        assertTrue(audio.exists());
    }

    /** No effect, a newly picked file, then an effect on it: the first file is kept. */
    @Test
    public void voiceKeepsTheFirstFileAfterANewPick() throws IOException {
        File a = DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 4, false), b = DeviceMediaPlayer.make(tmp.newFile("b.mp3"), 3, false);
        VoiceActivity screen = open(VoiceActivity.class, a);
        RecyclerView effects = screen.findViewById(R.id.recycler_voice);
        // The same effect-then-no-effect sequence as above, before a second file is picked.
        preview(effects, 3);
        pick(effects, 0);
        screen.findViewById(R.id.ll_pick_audio).performClick();
        shadowOf(screen).receiveResult(Host.nextStarted(), 1000, new Intent().putParcelableArrayListExtra("PickerMediaOptions",
                new ArrayList<>(List.of(new MediaModel(b.getPath(), b.getName(), "", 1)))));
        // An effect run on b must leave a in place.
        preview(effects, 3);
        assertTrue(a.exists());
    }

    @Test
    public void voicePauseKeepsThePosition() throws IOException {
        assertPauseKeepsThePlace(open(VoiceActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), R.id.btn_play, R.id.sb_music);
    }

    @Test
    public void voiceEndsItsTimerWhenClosed() throws IOException {
        assertTimerEndsOnClose(control(VoiceActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), R.id.btn_play);
    }

    @Test
    public void voiceReleasesItsPlayerWhenClosed() throws IOException {
        assertReleasedOnClose(control(VoiceActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), "mediaPlayer");
    }

    /** Starts the screen as the app would, with the picked file as extra "Model", and waits until it is prepared. */
    private static <T extends Activity> T open(Class<T> screen, File audio) {
        // The same "Model" extra as in control, so both paths open a screen in the same state.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("Model", new MediaModel(audio.getPath(), audio.getName(), "", 1));
        T activity = Host.launch(intent);
        // The total time label gains text once the screen has loaded the file.
        Host.waitFor(() -> ((TextView) activity.findViewById(R.id.tv_all)).length() > 0);
        return activity;
    }

    /** Plays, pauses past the first second, and lets the screen's timer tick on: the seek bar stays at the paused place. */
    static void assertPauseKeepsThePlace(Activity activity, int play, int bar) {
        SeekBar seekBar = activity.findViewById(bar);
        activity.findViewById(play).performClick();
        // Playback must have moved at least 1000 before the second click pauses it.
        Host.waitFor(() -> seekBar.getProgress() >= 1000);
        activity.findViewById(play).performClick();
        // For 300 ms the screen's timer keeps ticking. A tick that moved the bar back below 1000
        // would fail the last check.
        long until = System.currentTimeMillis() + 300;
        Host.waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(seekBar.getProgress() >= 1000);
    }

    /** Picks a row of the dialog that the label opens, and confirms it. */
    private static void choose(Activity screen, int label, int position) {
        screen.findViewById(label).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog's list lay out, so its view holders exist before
        // pick looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        pick(dialog.findViewById(R.id.recycler_adjust), position);
        dialog.findViewById(R.id.qib_confirm).performClick();
    }

    private static void pick(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row not yet laid out, so the list
        // must be laid out before this is called.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks an effect and waits until its run has ended. */
    private static void preview(RecyclerView effects, int position) {
        pick(effects, position);
        // The dialog shown last is the one this pick opened; waiting for it to close waits for the
        // run.
        Dialog running = ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !running.isShowing());
    }

    /** Waits until the screen has saved and closed; returns the one file it scanned, which lies in Music/<app_name>. */
    private static String saved(Activity screen) {
        // The screen finishes only after saving, so the scanned path is set by the time this wait
        // ends.
        Host.waitFor(screen::isFinishing);
        Set<String> paths = ShadowMediaScannerConnection.getSavedPaths();
        // Exactly one path must have been scanned, so the save produced one output file.
        assertEquals(1, paths.size());
        String path = paths.iterator().next();
        // The output's parent folder must be the app's music path.
        assertEquals(App.getContext().getMusicPath(), new File(path).getParent());
        return path;
    }

    private static String probe(String path, String entry) throws IOException {
        // Only the first audio stream is queried, and the first bare value printed for the entry
        // is returned.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", entry,
                "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return r.readLine().trim();
        }
    }

    /** As open, keeping the controller so that the test can close the screen as the system does. */
    static <T extends Activity> ActivityController<T> control(Class<T> screen, File audio) {
        // setup() takes the screen through create, start and resume, as a launch does.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("Model", new MediaModel(audio.getPath(), audio.getName(), "", 1))).setup();
        Host.waitFor(() -> ((TextView) controller.get().findViewById(R.id.tv_all)).length() > 0);
        return controller;
    }

    /** Plays, then closes the screen: the progress timer's threads (pool-N-thread-M) end. */
    private static void assertTimerEndsOnClose(ActivityController<?> screen, int play) {
        // Pool threads are snapshotted before play; the play click must start at least one new
        // one.
        Set<Thread> before = timers();
        screen.get().findViewById(play).performClick();
        Host.waitFor(() -> !before.containsAll(timers()));
        // Keeps only the threads started by play, so older pool threads do not affect the check.
        Set<Thread> timer = timers();
        timer.removeAll(before);
        // Pause, stop and destroy, in the order the system uses, after which every new timer
        // thread must end.
        screen.pause().stop().destroy();
        Host.waitFor(() -> timer.stream().noneMatch(Thread::isAlive));
    }

    static Set<Thread> timers() {
        // Executors' default thread factory names threads "pool-N-thread-M", which is how the
        // timer's threads are found.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toSet());
    }

    static void assertReleasedOnClose(ActivityController<?> screen, String field) {
        // The player is read from the screen's private field by name before the screen is closed.
        MediaPlayer player = ReflectionHelpers.getField(screen.get(), field);
        screen.pause().stop().destroy();
        // After release the shadow player's state is END, which shows that the screen released it
        // on destroy.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
    }
}
