/*
 * Drives the settings tab of the main screen against the local backend: the recommendation toggle,
 * the feedback screen and the two policy pages. settingsTab launches a fresh MainActivity and
 * returns its SettingFragment view. It is called in setUp and again in the middle of the toggle
 * test, to show that a choice survives a new start. Started screens are taken with
 * Host.nextStarted and run with Host.launch, and WebView content is checked through
 * ShadowWebView's record of what was loaded.
 */
package com.dalravik.bcut.down;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dalravik.bcut.down.activity.FeedbackActivity;
import com.dalravik.bcut.down.activity.MainActivity;
import com.dalravik.bcut.down.activity.PrivacyActivity;
import com.dalravik.bcut.down.fragment.SettingFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 我的 tab, the feedback screen and the policy pages, walked from the main screen (vivo channel). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private View settings;

    @Before
    public void setUp() {
        Host.startBackend();
        settings = settingsTab();
    }

    private static View settingsTab() {
        MainActivity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) {
                return f.getView();
            }
        }
        // A main screen without a SettingFragment fails the test at once instead of leaving a null
        // view.
        throw new AssertionError("no settings tab");
    }

    /** A click, then the main looper (ButterKnife takes one click per main-looper turn). */
    private static void tap(View view) {
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(View view) {
        // Returns the resource id Robolectric recorded for the drawable, which tells the open and
        // closed toggle icons apart.
        return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String title(android.app.Activity screen) {
        return ((QMUITopBarLayout) screen.findViewById(R.id.topbar)).getTopBar().getTitle().toString();
    }

    @Test
    public void recommendToggleFlipsAndIsKeptAcrossStarts() {
        assertEquals("个人中心", ((QMUITopBarLayout) settings.findViewById(R.id.topbar)).getTopBar().getTitle().toString());
        View toggle = settings.findViewById(R.id.qib_user_notice);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(R.mipmap.icon_set_notice_open, icon(toggle));
        // Turning the toggle off shows a toast and switches the icon to the closed one.
        tap(toggle);
        assertEquals("个性化推荐已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_set_notice_close, icon(toggle));

        // A newly launched main screen must show the closed icon, so the choice has been kept; the
        // next tap turns it back on.
        toggle = settingsTab().findViewById(R.id.qib_user_notice);
        assertEquals(R.mipmap.icon_set_notice_close, icon(toggle));
        tap(toggle);
        assertEquals("个性化推荐已开启", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_set_notice_open, icon(toggle));
    }

    @Test
    public void feedbackNeedsTextThenThanksAndCloses() {
        tap(settings.findViewById(R.id.feedback));
        FeedbackActivity feedback = Host.launch(Host.nextStarted());
        assertEquals("问题反馈", title(feedback));
        View submit = feedback.findViewById(R.id.btnSubmit);
        ((EditText) feedback.findViewById(R.id.etContent)).setText("  ");
        tap(submit);
        assertEquals("未输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.etContent)).setText("剪辑很好用");
        // Real text gives the thank-you toast and the screen finishing.
        tap(submit);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void privacyPolicyComesFromTheServerElseFromTheApp() throws Exception {
        tap(settings.findViewById(R.id.layoutPrivacy));
        Intent intent = Host.nextStarted();
        // Type 0 asks PrivacyActivity for the privacy policy, and the user agreement below uses
        // type 1.
        assertEquals(0, intent.getIntExtra("type", -1));
        PrivacyActivity policy = Host.launch(intent);
        assertEquals("隐私政策", title(policy));
        ShadowWebView page = Shadows.shadowOf((WebView) policy.findViewById(R.id.webView));
        // The server's policy is loaded as data with a base URL, and only after the request
        // answers, so the test waits for it.
        Host.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith("隐私政策（服务器版本）"));
        WebView view = policy.findViewById(R.id.webView);
        // The shadow WebView never finishes a page, so the client's page-finished callback is
        // called by hand; it must then run script starting with setNotice('.
        page.getWebViewClient().onPageFinished(view, view.getUrl()); // as the WebView reports a loaded page
        assertTrue(page.getLastEvaluatedJavascript().startsWith("setNotice('"));

        // A server without this app's policy: the app's own page.
        File root = Files.createTempDirectory("backend").toFile();
        new File(root, "data").mkdir();
        // A backend root whose policy.json is an empty object has no policy for this app, so the
        // screen must load its bundled asset page instead.
        Files.writeString(new File(root, "data/policy.json").toPath(), "{}");
        System.setProperty("backend.root", root.getPath());
        try {
            // The same type 0 intent is launched again, now against this root, and backend.root is
            // cleared afterwards so later tests use the normal data.
            ShadowWebView fallback = Shadows.shadowOf((WebView) Host.launch(intent).findViewById(R.id.webView));
            Host.waitFor(() -> fallback.getLastLoadedUrl() != null);
            assertEquals("file:///android_asset/privacy_policy.html", fallback.getLastLoadedUrl());
        } finally {
            System.clearProperty("backend.root");
        }
    }

    @Test
    public void userAgreementIsTheAppsOwnPage() {
        tap(settings.findViewById(R.id.policy));
        Intent intent = Host.nextStarted();
        assertEquals(1, intent.getIntExtra("type", -1));
        PrivacyActivity agreement = Host.launch(intent);
        assertEquals("用户协议", title(agreement));
        // The agreement is read right after launch, without waiting, so the asset URL must already
        // be loaded by the end of setup.
        assertEquals("file:///android_asset/user_agreement.html",
                Shadows.shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
