/*
 * Drives the app's start-up screens under Robolectric against a local stub backend: the privacy
 * dialog, the launcher that reads ad switches from the backend and forwards to the main screen,
 * and the version check. Tests that vary the backend's answers call editBackend, which copies the
 * stub data once per test and rewrites one JSON file in that copy. The copy is then reached
 * through the "backend.root" system property. setUp resets the static AppConfig.closeAd before
 * each test, because the launcher writes it and it would otherwise carry over between tests.
 */
package rings.uwity.show;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.common.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import rings.uwity.show.activity.LauncherActivity;
import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.activity.StartActivity;
import rings.uwity.show.util.CheckVersionUtils;
import rxhttp.wrapper.param.RxHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ring-show program's start: privacy, the launcher's ad rules, the main screen, the version check. */
@RunWith(RobolectricTestRunner.class)
public class RingShowStartTest {
    /**
     * Temporary copy of the stub backend data, null until the first editBackend call of a test.
     * JUnit 4 builds a new instance for each test method, so every test starts from the unedited
     * stub data.
     */
    private Path backendRoot;

    @Before
    public void setUp() {
        Host.startBackend();
        // closeAd is static and the launcher sets it, so it is reset here to give
        // launchAndGetCloseAd a known starting value.
        AppConfig.closeAd = false;
    }

    @After
    public void tearDown() {
        // Without clearing it, a later test would still read the edited copy that editBackend
        // pointed the property at.
        System.clearProperty("backend.root");
    }

    @Test
    public void acceptedPrivacyLeadsThroughTheLauncherToTheThreeTabs() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.nextStarted takes the next intent that an activity started, so the launcher is
        // built from StartActivity's own intent rather than a new one.
        LauncherActivity launcher = Host.launch(Host.nextStarted());
        assertTrue(start.isFinishing());
        MainActivity main = Host.launch(Host.nextStarted());
        assertTrue(launcher.isFinishing());
        QMUITabSegment tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("首页", tabs.getTab(0).getText().toString());
        assertEquals("来电秀", tabs.getTab(1).getText().toString());
        assertEquals("我的", tabs.getTab(2).getText().toString());
    }

    /** The launcher's ad switches from api/queryAdIdByPackage; every path ends in MainActivity. */
    @Test
    public void launcherTakesCloseAdAndTheReviewSwitchFromTheBackend() throws IOException {
        // With the unedited stub data the launcher leaves closeAd false.
        assertFalse(launchAndGetCloseAd());

        // Sets closeAd to 1 on this package's entry in the backend answer, which the launcher
        // turns into AppConfig.closeAd true.
        editBackend("adIdByPackage.json", o -> o.getAsJsonObject("com.dalravik.bcut.down.vivo").addProperty("closeAd", 1));
        assertTrue(launchAndGetCloseAd());

        // closeAd goes back to 0 but the entry gains a "vivo" value of "1.5.6"; the launcher still
        // ends with closeAd true, so that field can switch ads off alone.
        editBackend("adIdByPackage.json", o -> {
            o.getAsJsonObject("com.dalravik.bcut.down.vivo").addProperty("closeAd", 0);
            o.getAsJsonObject("com.dalravik.bcut.down.vivo").addProperty("vivo", "1.5.6");
        });
        assertTrue(launchAndGetCloseAd());
    }

    @Test
    public void launcherTriesThreeTimesThenGoesOn() {
        AtomicInteger tries = new AtomicInteger();
        // Every request fails inside the interceptor before reaching the network, and each attempt
        // is counted, so the test sees how many times the launcher retries.
        RxHttp.init(new OkHttpClient.Builder().addInterceptor(chain -> {
            tries.incrementAndGet();
            throw new IOException("backend down");
        }).build());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Even after every request failed, the launcher still starts MainActivity.
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // Exactly three attempts: the launcher gives up after the third and does not retry
        // further.
        assertEquals(3, tries.get());
    }

    @Test
    public void versionCheckOffersAForcedUpdateOnlyWhenTheBackendHasANewerVersion() throws IOException {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Host.launch(Host.nextStarted());
        // One-element array so the lambda can write the result code; 0 means the callback has not
        // run yet, since the codes checked are 404 and 200.
        int[] code = {0};
        CheckVersionUtils.INSTANCE.checkAppVersion(c -> {
            code[0] = c;
            return kotlin.Unit.INSTANCE;
        });
        Host.waitFor(() -> code[0] != 0);
        // With the stub data the check reports 404 and opens no dialog.
        assertEquals(404, code[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // Raising versionCode to 157 with isRenew 1 makes the backend's version newer and marks it
        // as forced, so the check returns 200 and shows a dialog.
        editBackend("appVersion.json", o -> {
            o.getAsJsonObject("vivo").addProperty("versionCode", 157);
            o.getAsJsonObject("vivo").addProperty("isRenew", 1);
        });
        CheckVersionUtils.INSTANCE.checkAppVersion(c -> {
            code[0] = c;
            return kotlin.Unit.INSTANCE;
        });
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(200, code[0]);
        // A forced update can be neither cancelled nor dismissed: the dialog is not cancelable and
        // its negative button is hidden.
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    /**
     * Runs the launcher through setup, checks that it forwarded to MainActivity, and reads the
     * static flag it left behind.
     */
    private boolean launchAndGetCloseAd() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        return AppConfig.closeAd;
    }

    /**
     * Callback that changes the parsed JSON object in place; editBackend writes that same object
     * back.
     */
    private interface Edit {
        void apply(JsonObject data);
    }

    /** Points the backend at a copy of its data with one file changed. */
    private void editBackend(String file, Edit edit) throws IOException {
        // Only the first call in a test creates and fills the copy and sets the property; later
        // calls reuse it, so edits pile up, as the three-step closeAd test relies on.
        if (backendRoot == null) {
            backendRoot = Files.createTempDirectory("backend");
            Files.createDirectories(backendRoot.resolve("data"));
            for (File f : new File("stubs/backend/data").listFiles()) {
                Files.copy(f.toPath(), backendRoot.resolve("data").resolve(f.getName()));
            }
            System.setProperty("backend.root", backendRoot.toString());
        }
        Path path = backendRoot.resolve("data").resolve(file);
        // The whole file is parsed as one JSON object, handed to the edit, then written back in
        // compact form over the same path.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.apply(data);
        Files.write(path, data.toString().getBytes(StandardCharsets.UTF_8));
    }
}
