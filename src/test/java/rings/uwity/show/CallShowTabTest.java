/*
 * Tests the ring-show program's 来电秀 tab against a local file host whose lists and videos sit under
 * stubs/backend/files. served and servedBytes read those files straight from disk so that what
 * screens show or download can be compared with the source. tap waits for a grid to fill and
 * returns the intent a tile starts, and callShowGrid reaches the tab through RingHost.startToMain.
 * The call-show path is read back from the myShow preferences to see whether a video became the
 * call show.
 */
package rings.uwity.show;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.DeviceMediaPlayer;
import com.dalravik.bcut.down.DeviceMediaStore;
import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.activity.PickerMediaActivity;
import com.dalravik.bcut.down.entity.MediaModel;
import com.dalravik.bcut.down.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rings.uwity.show.activity.EditRingVideoActivity;
import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.activity.ShowActivity;
import rings.uwity.show.activity.ShowPreviewActivity;
import rings.uwity.show.activity.WallPaperActivity;
import rings.uwity.show.fragment.DynamicWallPaperFragment;
import rings.uwity.show.fragment.RingShowFragment;
import rings.uwity.show.fragment.RingtoneFragment;
import rings.uwity.show.loginAndVip.ui.VipCenterActivity;
import rings.uwity.show.util.PreferenceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 来电秀 tab, its call-show detail and preview, and the same remote list as dynamic wallpapers. */
@RunWith(RobolectricTestRunner.class)
public class CallShowTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The movUrl entries of one of the file host's lists. */
    private static List<String> served(String list) throws IOException {
        List<String> urls = new ArrayList<>();
        // Each list is a JSON array of objects whose movUrl field holds a video URL, read from
        // 短视频/json/<list>.json.
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/backend/files/video/短视频/json/" + list + ".json")), StandardCharsets.UTF_8)).getAsJsonArray()) {
            urls.add(e.getAsJsonObject().get("movUrl").getAsString());
        }
        return urls;
    }

    private static byte[] servedBytes(String url) throws IOException {
        return Files.readAllBytes(Paths.get("stubs/backend/files", url.substring(url.indexOf("/files/") + 7)));
    }

    /** Taps the grid's tile at the position, once the grid holds count tiles, and returns the intent it sends. */
    private static Intent tap(RecyclerView grid, int count, int position) {
        // Waits for both the full item count and the tile's view holder, since the list can fill
        // before the tile is laid out.
        Host.waitFor(() -> grid.getAdapter().getItemCount() == count && grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Host.nextStarted();
    }

    private static RecyclerView callShowGrid() {
        MainActivity main = RingHost.startToMain();
        ((QMUITabSegment) main.findViewById(R.id.tabs)).selectTab(1);
        // Index 1 above is the second tab, which must be the 来电秀 page.
        View tab = RingHost.fragment(main, RingShowFragment.class).requireView();
        assertEquals("来电秀", ((QMUITopBarLayout) tab.findViewById(R.id.topBar)).getTopBar().getTitle().toString());
        return tab.findViewById(R.id.rv_data);
    }

    private String showPath() {
        // Empty until a call show has been set.
        return new PreferenceHelper(app, "myShow").getString("showPath", "");
    }

    @Test
    public void theTabListsLocalAndRemoteVideosAndAFreeOneBecomesTheCallShow() throws IOException {
        RecyclerView grid = callShowGrid();
        // The grid holds 5 tiles; tile 0 is tapped.
        Intent open = tap(grid, 5, 0);
        List<String> all = new ArrayList<>(served("热门"));
        all.add("http://localhost:8686/files/video/show/hot_1.mp4");
        all.add("http://localhost:8686/files/video/show/hot_2.mp4");
        ArrayList<String> shown = open.getStringArrayListExtra("data");
        // The detail screen gets every video, the served 热门 list plus two local hot videos,
        // compared as sets so order does not matter.
        assertEquals(new HashSet<>(all), new HashSet<>(shown));
        // bool is true on the call-show path and false from the dynamic wallpapers below.
        assertTrue(open.getBooleanExtra("bool", false));
        // The fetched list is written under the app's root path as 热门.json.
        assertTrue("the remote list is cached", new File(App.getInstance().getRootPath(), "热门.json").exists());

        ShowActivity show = Host.launch(open);
        TextView set = show.findViewById(R.id.ib_download);
        assertEquals("设置来电秀", set.getText().toString());
        RingHost.grantCallShowRights(false);
        RingHost.MediaStoreFiles.install();
        // Without the dialer role, the tap asks for the role and sets nothing.
        set.performClick();
        assertEquals("the dialer role is asked for", RoleManager.ACTION_REQUEST_ROLE, Host.nextStarted().getAction());
        assertEquals("", showPath());

        // Once the role is held, the same tap downloads the video.
        Shadows.shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        set.performClick();
        // The download keeps the URL's last path segment as its file name.
        File saved = new File(App.getContext().getDownloadPath(), shown.get(0).substring(shown.get(0).lastIndexOf('/') + 1));
        // Waiting for the preference to name the file also waits for the download.
        Host.waitFor(() -> saved.getPath().equals(showPath()));
        // The download must match the served file byte for byte.
        assertArrayEquals(servedBytes(shown.get(0)), Files.readAllBytes(saved.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone is set to the same bytes, with the video's MIME type.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), RingHost.read(ringtone));
        assertEquals("video/mp4", app.getContentResolver().getType(ringtone));
    }

    @Test
    public void aLaterItemIsHeldByTheVipGate() {
        RingHost.grantCallShowRights(true);
        // Tile 1 is not free, so setting it opens the VIP center.
        ShowActivity show = Host.launch(tap(callShowGrid(), 5, 1));
        show.findViewById(R.id.ib_download).performClick();
        assertEquals(VipCenterActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertEquals("", showPath());
        // Nothing is saved or downloaded for it.
        assertEquals(0, new File(App.getContext().getDownloadPath()).list().length);
    }

    @Test
    public void thePreviewPlaysTheVideoAndItsButtonsCloseIt() {
        ShowActivity show = Host.launch(tap(callShowGrid(), 5, 2));
        // The URL of tile 2 in the data list the detail screen received.
        String url = show.getIntent().getStringArrayListExtra("data").get(2);
        // The preview is opened twice, once for each closing button.
        for (int button : new int[]{R.id.ib_refuse, R.id.ib_confirm}) {
            show.findViewById(R.id.ib_pre_view).performClick();
            ShowPreviewActivity preview = Host.launch(Host.nextStarted());
            View video = preview.findViewById(R.id.video_view);
            assertEquals(url, Shadows.shadowOf((android.widget.VideoView) video).getVideoPath());
            // The test fires the prepared callback itself; once prepared, the placeholder image
            // must be hidden.
            Shadows.shadowOf((android.widget.VideoView) video).getOnPreparedListener().onPrepared(new MediaPlayer());
            assertEquals(View.GONE, preview.findViewById(R.id.image_view).getVisibility());
            View close = preview.findViewById(button);
            // The close button must be on screen to be usable.
            assertTrue(close.isShown());
            close.performClick();
            assertTrue(preview.isFinishing());
        }
    }

    @Test
    public void thePenPicksAVideoForTheVideoEditor() throws IOException {
        Host.grantAllFilesAccess();
        DeviceMediaStore.install();
        File video = DeviceMediaStore.add("video", DeviceMediaPlayer.make(tmp.newFile("v.mp4"), 1, true));
        RecyclerView grid = callShowGrid();
        ((View) grid.getParent()).findViewById(R.id.top_bar_right_image).performClick();
        Intent ask = Host.nextStarted();
        PickerMediaActivity picker = Host.launch(ask);
        RecyclerView videos = picker.findViewById(R.id.recyclerPickerMedia);
        Host.waitFor(() -> videos.getChildCount() == 1);
        videos.getChildAt(0).performClick();
        picker.findViewById(R.id.top_bar_right_text).performClick();
        // Hands the picker's own result code and intent back to the main screen, as if the picker
        // had returned.
        Shadows.shadowOf((Activity) grid.getContext()).receiveResult(ask, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        Intent editor = Host.nextStarted();
        assertEquals(EditRingVideoActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the picked file as MediaModel1.
        assertEquals(video.getPath(), editor.<MediaModel>getParcelableExtra("MediaModel1").getPath());
    }

    @Test
    public void dynamicWallpapersListTheFileHostsOtherVideos() throws IOException {
        MainActivity main = RingHost.startToMain();
        // The third 首页 button opens the wallpapers screen.
        RingHost.fragment(main, RingtoneFragment.class).requireView().findViewById(R.id.ib_btn3).performClick();
        WallPaperActivity wallpapers = Host.launch(Host.nextStarted());
        ((ViewGroup) ((ViewGroup) wallpapers.findViewById(R.id.tl_2)).getChildAt(0)).getChildAt(1).performClick();
        RecyclerView grid = RingHost.fragment(wallpapers, DynamicWallPaperFragment.class).requireView().findViewById(R.id.rv_dynamic);
        // Three tiles; tile 2 is tapped.
        Intent open = tap(grid, 3, 2);
        assertEquals(ShowActivity.class.getName(), open.getComponent().getClassName());
        // ShowActivity gets the served 其他 list in its original order, with the tapped position.
        assertEquals(served("其他"), open.getStringArrayListExtra("data"));
        assertEquals(2, open.getIntExtra("position", 0));
        // Opened as wallpapers, bool is false.
        assertFalse(open.getBooleanExtra("bool", false));
    }
}
