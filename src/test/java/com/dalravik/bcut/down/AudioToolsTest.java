/*
 * Runs the 音剪 tab's screens under Robolectric and checks what a user sees (texts, tips, check
 * boxes) and what gets written to the Music folder. Source files come from DeviceMediaPlayer.make
 * in a temporary folder and are listed through DeviceMediaStore.add. Outputs are measured by
 * starting ffprobe and ffmpeg processes, so those tools must be runnable on the test machine. The
 * helpers chain the steps: use taps a tool card, pick answers the picker that a screen started,
 * and saved waits for the editor to finish and returns its single output file.
 */
package com.dalravik.bcut.down;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.activity.AudioActivity;
import com.dalravik.bcut.down.activity.CropActivity;
import com.dalravik.bcut.down.activity.MainActivity;
import com.dalravik.bcut.down.activity.MergeActivity;
import com.dalravik.bcut.down.activity.MixActivity;
import com.dalravik.bcut.down.activity.PickerMediaActivity;
import com.dalravik.bcut.down.entity.MediaModel;
import com.dalravik.bcut.down.entity.MergeModel;
import com.dalravik.bcut.down.entity.PickerMediaParameter;
import com.dalravik.bcut.down.fragment.AudioToolsFragment;
import com.dalravik.bcut.down.view.PickerMediaContract;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The 音剪 tab as a user meets it: the tool cards, the media picker, and the cut, merge, extract
 * and mix editors saving into Music/<app_name>, on files made with ffmpeg and listed by the
 * device's media provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public class AudioToolsTest {
    /**
     * Each test gets fresh source files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test with all-files access allowed; tests that need the permission
        // screen switch access to MODE_ERRORED first.
        DeviceMediaPlayer.install();
        DeviceMediaStore.install();
        ShadowEnvironment.addExternalDir("emulated");
        Host.allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void eachToolCardAsksForStorageThenOpensItsScreen() {
        // With access refused, card 0 first opens the settings screen. After access is granted and
        // RESULT_OK comes back, the picker opens with type 0 and request code 1.
        Host.allFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        use(main, 0);
        Intent ask = Host.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        Host.allFilesAccess(AppOpsManager.MODE_ALLOWED);
        Shadows.shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertPicker(Host.nextStarted(), 0, 1);
        // Cards 1 and 3 open their editors directly, while card 2 opens the picker with type 2 and
        // request code 2.
        use(main, 1);
        assertEquals(MergeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        use(main, 2);
        assertPicker(Host.nextStarted(), 2, 2);
        use(main, 3);
        assertEquals(MixActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pickerSaysWhenEmptyAndKeepsToItsMinAndMax() throws IOException {
        // Three 2-second audio files and no video, so the video picker below must show its empty
        // text.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile(name), 2, false));
        }
        PickerMediaActivity videos = Host.launch(new PickerMediaContract().createIntent(app, new PickerMediaParameter().video()));
        Host.waitFor(() -> "暂无视频".equals(text(videos.findViewById(com.qmuiteam.qmui.R.id.empty_view_title))));

        PickerMediaActivity one = Host.launch(new PickerMediaContract().createIntent(app, new PickerMediaParameter().audio()));
        RecyclerView list = loaded(one, 3);
        // The length is shown as hours, minutes and seconds: 2 seconds reads 00:00:02.
        assertEquals("00:00:02", text(list.getChildAt(0).findViewById(R.id.tv_item)));
        // Confirming with nothing chosen shows a tip instead of returning.
        one.findViewById(R.id.top_bar_right_text).performClick();
        assertEquals("请选择音频", tip());
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals("with max 1 a new pick replaces the old", Arrays.asList(false, true, false), checked(list));

        // The picker that the merge screen starts allows two picks: a third tap is refused with a
        // tip, and the first two stay checked.
        MergeActivity merge = Host.launch(new Intent(app, MergeActivity.class));
        merge.findViewById(R.id.ll_add_music).performClick();
        PickerMediaActivity two = Host.launch(Host.nextStarted());
        RecyclerView list2 = loaded(two, 3);
        for (int i = 0; i < 3; i++) {
            list2.getChildAt(i).performClick();
        }
        assertEquals("最多2个音频", tip());
        assertEquals(Arrays.asList(true, true, false), checked(list2));
    }

    @Test
    public void pickerWithoutStorageOffersToGrantItAndLoadsOnReturn() throws IOException {
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 2, false));
        Host.allFilesAccess(AppOpsManager.MODE_ERRORED);
        PickerMediaActivity picker = Host.launch(new PickerMediaContract().createIntent(app, new PickerMediaParameter().audio()));
        // Cancelling the first settings request leaves the picker empty, with a refusal text and a
        // grant button.
        Shadows.shadowOf(picker).receiveResult(Host.nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("未授予访问存储权限，无法访问本地音频！", text(picker.findViewById(com.qmuiteam.qmui.R.id.empty_view_title)));
        TextView grant = picker.findViewById(com.qmuiteam.qmui.R.id.empty_view_button);
        assertEquals("去授权", text(grant));
        grant.performClick();
        Intent ask = Host.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        Host.allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Granting through the button and returning RESULT_OK makes the picker load its one file.
        Shadows.shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, null);
        loaded(picker, 1);
    }

    @Test
    public void cropSavesTheChosenRangeOfARepickedFile() throws IOException {
        // Position 0 in the picker is the 3-second a.mp3 and position 1 the 8-second b.mp3, as the
        // 全部 texts below confirm.
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false));
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("b.mp3"), 8, false));
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        use(main, 0);
        pick(main, 0);
        CropActivity crop = Host.launch(Host.nextStarted());
        Host.waitFor(() -> "全部：00:00:03".equals(text(crop.findViewById(R.id.tv_all))));
        Host.drag(crop.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.5f);
        // This control opens the picker again from the crop screen; after b.mp3 is picked, its
        // title and length replace a.mp3's.
        crop.findViewById(R.id.mix_no_tv).performClick();
        pick(crop, 1);
        Host.waitFor(() -> "全部：00:00:08".equals(text(crop.findViewById(R.id.tv_all))));
        assertEquals("b.mp3", text(crop.findViewById(R.id.tv_title)));
        // The new file's range starts at 0 again, so moving only its end keeps that start.
        Host.drag(crop.findViewById(R.id.crop_view), R.id.ll_crop_right, -0.25f);
        // Dragging the end by minus a quarter of b.mp3's 8 seconds leaves 6 seconds. The saved
        // file must then probe at 6000 ms, within 150 ms.
        assertEquals("已选：00:00:06", text(crop.findViewById(R.id.tv_crop)));
        crop.findViewById(R.id.crop_btn).performClick();
        assertEquals(6000, DeviceMediaPlayer.probeMillis(saved(crop).getPath()), 150);
    }

    @Test
    public void cropTellsOfATooShortRangeAndOfAFailedRun() throws IOException {
        File a = DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false);
        CropActivity crop = Host.launch(new Intent(app, CropActivity.class)
                .putExtra("Model", new MediaModel(a.getPath(), a.getName(), "00:00:03", 1)));
        Host.waitFor(() -> "全部：00:00:03".equals(text(crop.findViewById(R.id.tv_all))));
        // Moving the start three quarters along a 3-second file leaves less than the 1-second
        // minimum, so saving shows a tip.
        Host.drag(crop.findViewById(R.id.crop_view), R.id.ll_crop_left, 0.75f);
        crop.findViewById(R.id.crop_btn).performClick();
        assertEquals("裁剪时长最短1秒钟", tip());
        Host.drag(crop.findViewById(R.id.crop_view), R.id.ll_crop_left, -0.5f);
        // With the start moved back and the source deleted, the run fails. The test then checks
        // that the failure tip appears and that no file is left in the Music folder.
        assertTrue(a.delete());
        crop.findViewById(R.id.crop_btn).performClick();
        Host.waitFor(() -> "音频有误或已被处理过！".equals(tip()));
        assertEquals(0, new File(App.getContext().getMusicPath()).list().length);
    }

    @Test
    public void cropPauseKeepsThePlace() throws IOException {
        File a = DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 8, false);
        CropActivity crop = Host.launch(new Intent(app, CropActivity.class)
                .putExtra("Model", new MediaModel(a.getPath(), a.getName(), "00:00:08", 1)));
        Host.waitFor(() -> "全部：00:00:08".equals(text(crop.findViewById(R.id.tv_all))));
        // The pause check is shared with other editor tests and gets this screen's play button and
        // seek bar ids.
        EditorScreensTest.assertPauseKeepsThePlace(crop, R.id.play_iv, R.id.sb_music);
    }

    @Test
    public void cropReleasesItsPlayerWhenLeft() throws IOException {
        // Passes a 3-second file and the field name "player" to the shared check for the crop
        // screen.
        EditorScreensTest.assertReleasedOnClose(EditorScreensTest.control(CropActivity.class, DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false)), "player");
    }

    @Test
    public void mergeJoinsTwoTrimmedFilesEachAtItsVolume() throws IOException {
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 3, false));
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("b.mp3"), 4, false));
        MergeActivity merge = Host.launch(new Intent(app, MergeActivity.class));
        merge.findViewById(R.id.ll_add_music).performClick();
        pick(merge, 0, 1);
        ViewGroup rows = merge.findViewById(R.id.ll_music_list);
        // Waits until the second row shows its 4 seconds, so both rows have loaded before the
        // first is trimmed.
        Host.waitFor(() -> "00:00:04".equals(text(rows.getChildAt(1).findViewById(R.id.tv_time2))));
        Host.drag(rows.getChildAt(0).findViewById(R.id.cropview), R.id.ll_crop_left, 0.25f);
        ((SeekBar) rows.getChildAt(0).findViewById(R.id.sb_m_1)).setProgress(50);
        // The first row's volume bar is at 50 before saving.
        merge.findViewById(R.id.qib_save).performClick();
        String out = saved(merge).getPath();
        // The expected length is the first file's 2 seconds left after its trim plus the second
        // file's 4 seconds.
        assertEquals(2000 + 4000, DeviceMediaPlayer.probeMillis(out), 200);
        // Half amplitude is 20·log10(0.5) ≈ -6 dB, so the loudest sample of the first 2 seconds
        // should sit about 6 dB below that of seconds 2 to 6.
        assertEquals("the first part at half volume", -6, maxVolume(out, 0, 2) - maxVolume(out, 2, 6), 1);
    }

    @Test
    public void mergeReleasesThePlayersItDrops() throws IOException {
        assertReleasesDroppedPlayers(MergeActivity.class, R.id.ll_add_music, R.id.btn_delete, "mergeList");
    }

    @Test
    public void extractSavesTheChosenRangeOfAPickedVideoAsMp3() throws IOException {
        DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile("a.mp3"), 2, false));
        // The extract card opens a video picker, so its position 0 is v.mp4 even though an audio
        // file is also listed.
        DeviceMediaStore.add("video", DeviceMediaPlayer.make(tmp.newFile("v.mp4"), 8, true));
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        use(main, 2);
        pick(main, 0);
        AudioActivity extract = Host.launch(Host.nextStarted());
        Host.waitFor(() -> "全部：00:00:08".equals(text(extract.findViewById(R.id.tvAll))));
        Host.drag(extract.findViewById(R.id.cropView), R.id.ll_crop_left, 0.25f);
        // On this screen this button saves and closes, as the wait in saved shows.
        extract.findViewById(R.id.backButton).performClick();
        String out = saved(extract).getPath();
        // The start moved a quarter into 8 seconds leaves 6 seconds, and ffprobe must report the
        // stream's codec as mp3.
        assertEquals(6000, DeviceMediaPlayer.probeMillis(out), 150);
        assertEquals("mp3", ffmpeg("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", out));
    }

    @Test
    public void extractPauseKeepsThePlace() throws IOException {
        File v = DeviceMediaPlayer.make(tmp.newFile("v.mp4"), 8, true);
        AudioActivity extract = Host.launch(new Intent(app, AudioActivity.class)
                .putExtra("Model", new MediaModel(v.getPath(), v.getName(), "00:00:08", 2)));
        Host.waitFor(() -> "全部：00:00:08".equals(text(extract.findViewById(R.id.tvAll))));
        EditorScreensTest.assertPauseKeepsThePlace(extract, R.id.playButton, R.id.sbMusic);
    }

    @Test
    public void mixLastsAsTheLongestOrTheShortestInput() throws IOException {
        for (int seconds : new int[]{2, 3, 5}) {
            DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile(seconds + ".mp3"), seconds, false));
        }
        // The first round keeps the default mode and expects the longest input, 5000 ms; the
        // second picks the radio button after rb_mix1 and expects the shortest, 2000 ms.
        for (int expected : new int[]{5000, 2000}) {
            MixActivity mix = Host.launch(new Intent(app, MixActivity.class));
            mix.findViewById(R.id.ll_pick_music).performClick();
            pick(mix, 0, 1, 2);
            ViewGroup rows = mix.findViewById(R.id.ll_music_list);
            Host.waitFor(() -> "00:00:05".equals(text(rows.getChildAt(2).findViewById(R.id.tv_time2))));
            if (expected == 2000) {
                ((ViewGroup) mix.findViewById(R.id.rb_mix1).getParent()).getChildAt(1).performClick();
            }
            mix.findViewById(R.id.qib_save).performClick();
            File out = saved(mix);
            assertEquals(expected, DeviceMediaPlayer.probeMillis(out.getPath()), 150);
            // Deleting each round's output lets saved find exactly one file in the next round.
            assertTrue(out.delete());
        }
    }

    @Test
    public void mixReleasesThePlayersItDrops() throws IOException {
        assertReleasesDroppedPlayers(MixActivity.class, R.id.ll_pick_music, R.id.qib_delete, "mergeModels");
    }

    /** Deleting a row, picking again and closing the screen each release the players of the rows they drop. */
    private void assertReleasesDroppedPlayers(Class<? extends Activity> type, int add, int delete, String rows) throws IOException {
        // Two 2-second files; rows names the screen's field that holds its MergeModel list.
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            DeviceMediaStore.add("audio", DeviceMediaPlayer.make(tmp.newFile(name), 2, false));
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        screen.get().findViewById(add).performClick();
        pick(screen.get(), 0, 1);
        // The list is copied so later changes to the screen's own list don't alter the models
        // being checked.
        List<MergeModel> models = new ArrayList<>(ReflectionHelpers.<List<MergeModel>>getField(screen.get(), rows));
        ((ViewGroup) screen.get().findViewById(R.id.ll_music_list)).getChildAt(1).findViewById(delete).performClick();
        assertReleased(models.get(1));
        screen.get().findViewById(add).performClick();
        // Picking again without choosing positions is expected to drop the remaining earlier row
        // and release its player.
        pick(screen.get());
        assertReleased(models.get(0));
        models = new ArrayList<>(ReflectionHelpers.<List<MergeModel>>getField(screen.get(), rows));
        // The list is read again because the picker result changed it; destroying the screen must
        // release the player of the row it still holds.
        screen.pause().stop().destroy();
        assertReleased(models.get(0));
    }

    private static void assertReleased(MergeModel model) {
        // END is the state that ShadowMediaPlayer reports after release().
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(model.getMediaPlayer())).getState());
    }

    /** Taps 使用 on the tool card at the position on the 音剪 tab. */
    private static void use(MainActivity main, int position) {
        ((QMUITabSegment) main.findViewById(R.id.tabSegment)).selectTab(2);
        // Finds the tools fragment among the activity's fragments once tab 2 is selected.
        Fragment tools = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioToolsFragment).findFirst().get();
        RecyclerView cards = tools.requireView().findViewById(R.id.rv);
        // Scrolling first makes the card's view holder exist before it is looked up and tapped.
        cards.scrollToPosition(position);
        Host.waitFor(() -> cards.findViewHolderForAdapterPosition(position) != null);
        cards.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.qib_use).performClick();
    }

    private static void assertPicker(Intent intent, int type, int requestCode) {
        assertEquals(PickerMediaActivity.class.getName(), intent.getComponent().getClassName());
        // The picker reads its options from this extra, and the test checks the type and request
        // code in it.
        PickerMediaParameter parameter = intent.getParcelableExtra("PickerMediaOptions");
        assertEquals(type, parameter.getType());
        assertEquals(requestCode, parameter.getRequestCode());
    }

    /** Opens the picker that the caller started, picks the rows at the positions, and hands its answer back. */
    private static void pick(Activity caller, int... positions) {
        // The picker is launched from the intent the caller started, and its result is sent back
        // to the caller as the answer to that same intent.
        Intent ask = Host.nextStarted();
        PickerMediaActivity picker = Host.launch(ask);
        RecyclerView list = picker.findViewById(R.id.recyclerPickerMedia);
        Host.waitFor(() -> list.getChildCount() > 0);
        for (int position : positions) {
            list.getChildAt(position).performClick();
        }
        picker.findViewById(R.id.top_bar_right_text).performClick();
        ShadowActivity answer = Shadows.shadowOf(picker);
        Shadows.shadowOf(caller).receiveResult(ask, answer.getResultCode(), answer.getResultIntent());
    }

    private static RecyclerView loaded(PickerMediaActivity picker, int rows) {
        RecyclerView list = picker.findViewById(R.id.recyclerPickerMedia);
        // Waits until exactly this many rows are shown, not just any.
        Host.waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    private static List<Boolean> checked(RecyclerView list) {
        // Idling the main looper for 100 ms lets pending click updates apply before the boxes are
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            checked.add(((CheckBox) list.getChildAt(i).findViewById(R.id.cb_item)).isChecked());
        }
        return checked;
    }


    /** The one file that the editor saved into Music/<app_name> before closing, scanned into MediaStore. */
    private static File saved(Activity editor) {
        // The editor must finish, leave exactly one file in the Music folder and have handed that
        // file's path to the media scanner.
        Host.waitFor(editor::isFinishing);
        File[] files = new File(App.getContext().getMusicPath()).listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        return files[0];
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The words of the latest tip dialog. */
    private static String tip() {
        // Collects the text of every TextView in the latest dialog, buttons included.
        return words(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first: a TextView gives its text, a group joins its children's words in order, and any
     * other view adds nothing.
     */
    private static String words(View view) {
        if (view instanceof TextView) {
            return text(view);
        }
        StringBuilder words = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            words.append(words(((ViewGroup) view).getChildAt(i)));
        }
        return words.toString();
    }

    /** The loudest sample, in dB, between the two times in seconds. */
    private static double maxVolume(String file, int from, int to) {
        // Putting -ss before -i seeks the input, so -t measures from `from`. volumedetect prints a
        // line such as "max_volume: -6.3 dB", and the regex keeps just -6.3.
        String report = ffmpeg("ffmpeg", "-ss", "" + from, "-t", "" + (to - from), "-i", file, "-af", "volumedetect", "-f", "null", "-");
        return Double.parseDouble(report.replaceAll("(?s).*max_volume: (-?[0-9.]+) dB.*", "$1"));
    }

    private static String ffmpeg(String... command) {
        try {
            // Standard error is merged into the output because ffmpeg writes its reports there.
            // All output is read before waitFor, so a full pipe can't stall the process.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String out = r.lines().collect(Collectors.joining("\n")).trim();
                // A non-zero exit fails the test, with the tool's output as the message.
                assertEquals(out, 0, p.waitFor());
                return out;
            }
        } catch (IOException | InterruptedException e) {
            // I/O failures and interrupts also fail the test, as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
