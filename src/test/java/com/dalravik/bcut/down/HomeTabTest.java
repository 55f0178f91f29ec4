/*
 * Drives the home tab of the main screen under Robolectric against the local backend and checks
 * which player screen each click starts, with which extras, and how the player's controls behave.
 * setUp starts the backend once per JVM, installs the configured media player shadow and launches
 * MainActivity. It then keeps the HomeFragment's root view, which every test searches by id.
 * Clicks only record the activities they start: Host.nextStarted takes the recorded intent, and
 * Host.launch runs it when a test needs the started screen. Titles, cover names and ring names are
 * the backend's fixed data.
 */
package com.dalravik.bcut.down;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.activity.IdiomAudioActivity;
import com.dalravik.bcut.down.activity.MainActivity;
import com.dalravik.bcut.down.activity.MoreActivity;
import com.dalravik.bcut.down.fragment.HomeFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 首页 tab, the ring player and the "more" ring list, walked from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public class HomeTabTest {
    private static final String FILES = "http://localhost:8686/files/";
    private View home;

    @Before
    public void setUp() {
        Host.startBackend();
        DeviceMediaPlayer.install();
        MainActivity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // If there is no HomeFragment, home stays null and each test fails at its first
        // findViewById; if there are several, the last one listed wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                home = f.getView();
            }
        }
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void clickItem(RecyclerView list, int position) {
        // Rows are bound only after the list's data arrives and a layout pass runs, so the main
        // looper is run until the holder exists; without the wait the next line would throw a
        // NullPointerException. Positions count from 0, so 1 is the second row.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The intent must name the player screen and carry the title, the full cover URL as "img" and
     * the full ring URL as "path".
     */
    private static void assertPlays(Intent intent, String title, String cover, String ring) {
        assertEquals(IdiomAudioActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(FILES + "cover/" + cover, intent.getStringExtra("img"));
        assertEquals(FILES + "ring/" + ring, intent.getStringExtra("path"));
    }

    @Test
    public void featuredRingsAndTheListOpenThePlayer() {
        assertEquals("月光小夜曲", text(R.id.tv_title1));
        assertEquals("山间清泉", text(R.id.tv_title2));
        // The first slot's play button and the second slot's title both open the player, each with
        // its own ring but, in this data, the same cover.
        home.findViewById(R.id.btn_play1).performClick();
        assertPlays(Host.nextStarted(), "月光小夜曲", "cover1.png", "ring9.mp3");
        home.findViewById(R.id.tv_title2).performClick();
        assertPlays(Host.nextStarted(), "山间清泉", "cover1.png", "ring2.mp3");
        clickItem(home.findViewById(R.id.rv), 1);
        assertPlays(Host.nextStarted(), "霓虹街角", "cover2.png", "ring7.mp3");
    }

    @Test
    public void categoryButtonsLoadTheirRingsAndShowTheSelection() {
        String[][] firsts = {{"夏日节拍", "霓虹街角"}, {"新歌速递", "初雪"}, {"Sunny Day", "Midnight Drive"}, {"片头主题曲", "告白时刻"}};
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
        // Tabs are clicked from the fourth down to the first, and after each click exactly the
        // clicked tab must be selected (i == j).
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            assertArrayEquals(firsts[i], new String[]{text(R.id.tv_title1), text(R.id.tv_title2)});
            for (int j = 0; j < tabs.length; j++) {
                assertEquals(i == j, home.findViewById(tabs[j]).isSelected());
            }
        }
    }

    @Test
    public void refreshDrawsEveryRingButTheFirstTwo() {
        Set<String> drawn = new HashSet<>();
        // Across 200 refreshes each candidate for the second slot is very likely to appear if the
        // pick varies. The equality below also fails if any other title shows up there.
        for (int i = 0; i < 200; i++) {
            home.findViewById(R.id.btn_refresh).performClick();
            drawn.add(text(R.id.tv_title2));
        }
        assertEquals(Set.of("午后钢琴", "晨曦", "静谧时光"), drawn);
        home.findViewById(R.id.tv_title2).performClick();
        // Clicking the second slot after refreshes must start the player with a title from the
        // drawn set.
        assertTrue(drawn.contains(Host.nextStarted().getStringExtra("title")));
    }

    /** A click, then the player's seek and progress messages. */
    private static void tap(View view) {
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(View button, int icon) {
        // Compares the resource id Robolectric recorded when it created the drawable. A bitmap
        // decoded from a download reports a different id than the launcher icon.
        return Shadows.shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == icon;
    }

    @Test
    public void playerPlaysPausesStepsAndSeeks() {
        home.findViewById(R.id.btn_play1).performClick();
        IdiomAudioActivity player = Host.launch(Host.nextStarted());
        assertEquals("月光小夜曲", ((QMUITopBarLayout) player.findViewById(R.id.top_bar)).getTopBar().getTitle().toString());
        ImageView cover = player.findViewById(R.id.iv_cover);
        // Waits until the cover is a bitmap that was not built from the launcher icon, meaning the
        // remote cover image has been set.
        Host.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && !shows(cover, R.mipmap.ic_launcher));
        TextView now = player.findViewById(R.id.tv_time1);
        SeekBar bar = player.findViewById(R.id.sb_idiom);
        View play = player.findViewById(R.id.ib_play);
        // Waits for the total time to read 12 seconds and the position to read 1 second, meaning
        // playback has started and progress updates are running.
        Host.waitFor(() -> "00:00:12".equals(((TextView) player.findViewById(R.id.tv_time2)).getText().toString())
                && "00:00:01".equals(now.getText().toString()));
        // While the ring plays the button shows ls_zt, and a click pauses it and switches the
        // button to ls_bf.
        assertTrue(shows(play, R.mipmap.ls_zt));
        play.performClick();
        assertTrue(shows(play, R.mipmap.ls_bf));
        View back = player.findViewById(R.id.ib_backward);
        // Forward and then backward by one step each must differ by 5000 ms of progress; for
        // example, a forward step ending at 6000 means the backward step ends at 1000.
        tap(player.findViewById(R.id.ib_forward));
        int ahead = bar.getProgress();
        tap(back);
        int at = bar.getProgress();
        assertEquals(5000, ahead - at);
        tap(back);
        // The position is now under one step from the start, and the second backward tap must
        // leave the progress unchanged.
        assertEquals("no step back before 0", at, bar.getProgress());
        bar.setProgress(9000);
        // setProgress alone does not call the touch callbacks, so the listener's stop-tracking
        // call is made by hand to perform the seek; 9000 ms then reads as 00:00:09.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("00:00:09", now.getText().toString());
        play.performClick();
        assertTrue(shows(play, R.mipmap.ls_zt));
        // After resuming, the waits run the clock until the 12-second ring ends, the button
        // returns to ls_bf and the position reads 00:00:12.
        Host.waitFor(() -> shows(play, R.mipmap.ls_bf) && "00:00:12".equals(now.getText().toString()));
    }

    /** Closing the player ends its progress timer's threads (pool-N-thread-M). */
    @Test
    public void playerEndsItsTimerWhenClosed() {
        Set<Thread> before = EditorScreensTest.timers();
        home.findViewById(R.id.btn_play1).performClick();
        // The activity is built directly so that its controller can drive the later pause, stop
        // and destroy steps.
        ActivityController<IdiomAudioActivity> player = Robolectric.buildActivity(IdiomAudioActivity.class, Host.nextStarted()).setup();
        Set<Thread> timer = EditorScreensTest.timers();
        // Removing the threads that existed before leaves only those started while the player was
        // set up.
        timer.removeAll(before);
        assertFalse(timer.isEmpty());
        player.pause().stop().destroy();
        // Every new thread must end within Host.waitFor's 20 seconds after destroy.
        Host.waitFor(() -> timer.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void playerSaysWhenItsAudioCannotBeRead() {
        String path = new File("missing.mp3").getAbsolutePath();
        // The shadow throws this IOException when the player sets this path as its data source, so
        // the file does not need to exist.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), IdiomAudioActivity.class).putExtra("path", path));
        assertFalse("the loading tip is closed", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("音频加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksForStorageAndSavesTheRingInTheDownloadFolder() throws Exception {
        home.findViewById(R.id.tv_title2).performClick();
        IdiomAudioActivity player = Host.launch(Host.nextStarted());
        ShadowEnvironment.addExternalDir("emulated");
        // With all-files access in the default mode the app has no access and must first send the
        // user to the settings screen.
        Host.allFilesAccess(AppOpsManager.MODE_DEFAULT);
        player.findViewById(R.id.top_bar_right_image).performClick();
        Intent ask = Host.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        Host.allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Access is granted, and then the settings screen's result is delivered to the player,
        // which must go on to save the file.
        Shadows.shadowOf(player).receiveResult(ask, Activity.RESULT_OK, null);
        File saved = new File(App.getContext().getDownloadPath(), "山间清泉.mp3");
        Host.waitFor(() -> ("下载成功，可在" + saved.getPath() + "中查看").equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes must equal the backend's ring2.mp3, the ring of the second featured slot
        // that was clicked.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/files/ring/ring2.mp3")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void moreListOfType1PlaysItsRings() {
        home.findViewById(R.id.btn_more).performClick();
        Intent more = Host.nextStarted();
        // The "more" button asks for list type 1, and then the fourth row (position 3) is clicked.
        assertEquals(1, more.getIntExtra("type", 0));
        MoreActivity list = Host.launch(more);
        clickItem(list.findViewById(R.id.list), 3);
        assertPlays(Host.nextStarted(), "决战", "cover6.png", "ring5.mp3");
    }
}
