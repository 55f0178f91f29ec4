/*
 * Exercises the 我的 tab of MainActivity against the host's backend. Each test starts the backend
 * and opens the tab. It then taps the header, the VIP card or a list row. The check falls on the
 * screen that starts next, the dialog or toast shown, or what ConfigManager holds. Screens are
 * followed by taking the intent the host reports as started next, asserting its class and
 * launching it. Dialogs are checked by searching the latest showing dialog's view tree for a text.
 * ScriptWebView keeps every script a WebView is given, so that the policy pages' calls can be
 * matched against the functions their HTML defines.
 */
package rings.uwity.show;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import rings.uwity.show.activity.AboutUsActivity;
import rings.uwity.show.activity.MainActivity;
import rings.uwity.show.activity.PrivacyActivity;
import rings.uwity.show.config.ConfigManager;
import rings.uwity.show.loginAndVip.model.User;
import rings.uwity.show.loginAndVip.ui.LoginIndexActivity;
import rings.uwity.show.loginAndVip.ui.MineFragment;
import rings.uwity.show.loginAndVip.ui.UserActivity;
import rings.uwity.show.loginAndVip.ui.VipCenterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ring-show 我的 tab and the screens it opens: login, user, VIP centre, about us, policy pages, support. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MineTabTest.ScriptWebView.class)
public class MineTabTest {
    /** The WebView of the host, keeping every script the page is given (the stock shadow keeps the last). */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        /**
         * One list per shadow, and so per WebView, in call order; assertFilledIn reads it by
         * index.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the stock shadow still keeps its last
            // script and handles the callback as before.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The MineFragment's root view, replaced whenever a test reopens the tab.
     */
    private View mine;

    @Before
    public void setUp() {
        // The backend runs before the main screen, since the tests wait on its answers for
        // sign-in, the VIP goods and the VIP status check.
        Host.startBackend();
        mine = mineTab();
    }

    private static View mineTab() {
        // Each call launches a new MainActivity. Selecting tab 2 brings up MineFragment, which is
        // found by type among the fragments.
        MainActivity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((QMUITabSegment) main.findViewById(R.id.tabs)).selectTab(2);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no 我的 tab");
    }

    private static void tap(View view) {
        // Idling the main looper runs the work the click posted, so a started screen, dialog or
        // toast is in place before the next check.
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A row is found by the icon resource it shows, not by position. Only laid-out children are
     * searched, and the result is null when none shows that icon, so a flipped icon no longer
     * matches its old id.
     */
    private View row(int icon) {
        RecyclerView list = mine.findViewById(R.id.recycler_mine);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView iv = list.getChildAt(i).findViewById(R.id.iv_item);
            if (Shadows.shadowOf(iv.getDrawable()).getCreatedFromResId() == icon) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String header() {
        return ((TextView) mine.findViewById(R.id.tv_personal)).getText().toString();
    }

    private static String title(Activity screen) {
        return ((QMUITopBarLayout) screen.findViewById(R.id.topBar)).getTopBar().getTitle().toString();
    }

    /**
     * Fails unless the next started intent names this class, then launches that screen and returns
     * it.
     */
    private static <T extends Activity> T next(Class<T> screen) {
        Intent intent = Host.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Host.launch(intent);
    }

    /**
     * A depth-first search that returns the first TextView whose text equals the given text
     * exactly. Views that are not groups end the search with null, and the loop stops at the first
     * match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        View found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The showing dialog's view with this text, or null. */
    private static View inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed, so a dialog from an
        // earlier step no longer counts.
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    private static boolean dialogShows(String text) {
        return inDialog(text) != null;
    }

    /** Signs in on the login screen with the backend's SMS code. */
    private static void signIn(LoginIndexActivity login, String phone, String code) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        // The wait ends when the login screen closes on success or the wrong-code dialog shows, so
        // the caller checks which of the two happened.
        tap(login.findViewById(R.id.btn_login));
        Host.waitFor(() -> login.isFinishing() || dialogShows("验证码错误"));
    }

    @Test
    public void headerSignsInShowsTheUserAndSignsOut() {
        // A wrong code keeps the login screen open and the right one closes it. The header then
        // shows the phone, the user screen shows a plain user, and signing out resets both the
        // header and ConfigManager.
        assertEquals("登录/注册", header());
        tap(mine.findViewById(R.id.tv_personal));
        LoginIndexActivity login = next(LoginIndexActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
        // The code is sent first; the test waits for the sent dialog before the attempts.
        tap(login.findViewById(R.id.btn_send_code));
        Host.waitFor(() -> dialogShows("验证码已发送"));
        signIn(login, "13800000001", "0000");
        assertFalse(login.isFinishing());
        signIn(login, "13800000001", "1234");
        assertTrue(login.isFinishing());
        assertEquals("13800000001", header());

        // Once signed in, the header opens UserActivity instead of the login screen.
        tap(mine.findViewById(R.id.tv_personal));
        UserActivity user = next(UserActivity.class);
        assertEquals("13800000001", ((TextView) user.findViewById(R.id.tv_nick_name)).getText().toString());
        assertEquals("普通用户", ((TextView) user.findViewById(R.id.tv_vip_state)).getText().toString());
        tap(user.findViewById(R.id.btn_logout));
        assertTrue(user.isFinishing());
        assertEquals("登录/注册", header());
        assertFalse(ConfigManager.getInstance().isLogin());
    }

    @Test
    public void vipCardListsTheGoodsAndBuyingStaysUnpaid() {
        // Three goods load and the second is picked. Buying while signed out opens the login
        // screen with toVip set, and after signing in the VIP centre starts again. Buying then
        // ends in the unpaid dialog, and the user stays without VIP.
        tap(mine.findViewById(R.id.cl_vip));
        VipCenterActivity vip = next(VipCenterActivity.class);
        RecyclerView goods = vip.findViewById(R.id.recycler_vip);
        Host.waitFor(() -> goods.getChildCount() == 3);
        assertEquals("年度会员", ((TextView) goods.getChildAt(1).findViewById(R.id.tvVipName)).getText().toString());
        tap(goods.getChildAt(1));
        tap(vip.findViewById(R.id.btn_buy));
        Intent toLogin = Host.nextStarted();
        assertTrue(toLogin.getBooleanExtra("toVip", false));
        // Signing in on the login screen started with toVip is what makes VipCenterActivity the
        // next started screen.
        signIn(Host.launch(toLogin), "13800000001", "1234");
        VipCenterActivity again = next(VipCenterActivity.class);
        Host.waitFor(() -> ((RecyclerView) again.findViewById(R.id.recycler_vip)).getChildCount() == 3);
        tap(again.findViewById(R.id.btn_buy));
        Host.waitFor(() -> dialogShows("支付未完成"));
        assertFalse(ConfigManager.getInstance().isVip());
    }

    /** Each policy type loads its page, whose script functions the screen then calls. */
    @Test
    public void policyPagesLoadAndAreFilledIn() throws Exception {
        // The privacy policy loads from the backend, while the user agreement and the purchase
        // notice load from the app's assets.
        tap(row(R.mipmap.icon_set_privacy_policy));
        PrivacyActivity policy = next(PrivacyActivity.class);
        assertEquals("隐私政策", title(policy));
        WebView page = policy.findViewById(R.id.webView);
        Host.waitFor(() -> Shadows.shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://localhost:8686/files/policy/privacy_policy.html", Shadows.shadowOf(page).getLastLoadedUrl());
        assertFilledIn(page, "stubs/backend/files/policy/privacy_policy.html", 3);

        tap(row(R.mipmap.icon_set_user_agreement));
        PrivacyActivity agreement = next(PrivacyActivity.class);
        assertEquals("用户协议", title(agreement));
        assertEquals("file:///android_asset/user_agreement.html",
                Shadows.shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFilledIn(agreement.findViewById(R.id.webView), "src/main/assets/user_agreement.html", 3);

        tap(mine.findViewById(R.id.cl_vip));
        tap(next(VipCenterActivity.class).findViewById(R.id.tv_notice));
        PrivacyActivity notice = next(PrivacyActivity.class);
        assertEquals("购买须知", title(notice));
        WebView vipPage = notice.findViewById(R.id.webView);
        assertEquals("file:///android_asset/vip.html", Shadows.shadowOf(vipPage).getLastLoadedUrl());
        // The purchase notice takes four calls instead of three; the extra third one is
        // setVipContent, checked on the next line.
        assertFilledIn(vipPage, "src/main/assets/vip.html", 4);
        assertTrue(((ScriptWebView) Shadow.extract(vipPage)).scripts.get(2).startsWith("setVipContent('"));
    }

    /** As the WebView reports a loaded page: the calls made, each to a function that the page defines. */
    private static void assertFilledIn(WebView view, String file, int calls) throws Exception {
        // The page's finish is reported by hand, which makes the screen's WebViewClient send its
        // scripts into the recording shadow.
        ScriptWebView page = Shadow.extract(view);
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        // The file path is relative to the working directory of the test run.
        String html = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
        // The first two calls and the last are fixed for every policy page; any calls between them
        // depend on the page.
        assertEquals(calls, page.scripts.size());
        assertTrue(page.scripts.get(0).startsWith("setCompany('本机示例公司')"));
        assertTrue(page.scripts.get(1).startsWith("textModify('音频剪辑')"));
        assertTrue(page.scripts.get(calls - 1).startsWith("setNotice('"));
        for (String script : page.scripts) {
            // The function name is the text before the first '('; for example "setNotice('…')"
            // must find "function setNotice(" in the page's HTML.
            assertTrue(script, html.contains("function " + script.substring(0, script.indexOf('(')) + "("));
        }
    }

    @Test
    public void personalisedAdsRowFlipsAndIsKeptAcrossStarts() {
        // The row starts on; a tap turns it off, with a toast, and the row's icon changes to the
        // closed one.
        tap(row(R.mipmap.icon_set_notice_open));
        assertEquals("个性化推荐已关闭", ShadowToast.getTextOfLatestToast());
        assertTrue(row(R.mipmap.icon_set_notice_close) != null);

        // A fresh main screen must read the switch back as off, which shows that the setting is
        // kept and not only held by the old fragment.
        mine = mineTab();
        tap(row(R.mipmap.icon_set_notice_close));
        assertEquals("个性化推荐已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(row(R.mipmap.icon_set_notice_open) != null);
    }

    @Test
    public void onlineSupportNeedsSignInAndTellsOfMissingPermissions() {
        // Signed out, the support row opens the login screen.
        tap(row(R.mipmap.icon_set_online_server));
        signIn(next(LoginIndexActivity.class), "13800000001", "1234");

        // Signed in but lacking the recording, camera and storage rights, the row shows the notice
        // dialog, and "知道了" dismisses it.
        tap(row(R.mipmap.icon_set_online_server));
        assertTrue(dialogShows("联系客服时如您需要发送语音、图片和文件，我们将会获取手机的录音、相机和存储权限。"));
        tap(inDialog("知道了"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowEnvironment.addExternalDir("storage"); // a device's shared storage, which the storage check reads
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        tap(row(R.mipmap.icon_set_online_server));
        // With all three rights present, the row shows no dialog and starts no screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aboutUsShowsNameAndVersion() {
        // The about screen must show the app's name and version.
        tap(row(R.mipmap.icon_set_about_us));
        AboutUsActivity about = next(AboutUsActivity.class);
        assertEquals("音频剪辑", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("V1.5.6", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    /** FuncSwitchUtils.checkVipStatus: a VIP that the backend no longer knows as one is signed out. */
    @Test
    public void expiredVipIsSignedOutWithANotice() {
        // The user is saved with VIP set to 1; ConfigManager.saveUser is where this test expects
        // the VIP check to begin.
        User user = new User();
        user.setId("10001");
        user.setUsername("13800000001");
        user.setLoginType("1");
        user.setVip(1);
        ConfigManager.getInstance().saveUser(user); // the test's own call: this user was a VIP
        // The backend does not list this user as a VIP, so the notice shows. The user is signed
        // out and the header returns to its signed-out text.
        Host.waitFor(() -> dialogShows("您的会员已失效，请重新开通"));
        assertFalse(ConfigManager.getInstance().isLogin());
        assertEquals("登录/注册", header());
        // The notice's button closes the dialog and opens the VIP centre.
        tap(inDialog("开通会员"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        next(VipCenterActivity.class);
    }
}
