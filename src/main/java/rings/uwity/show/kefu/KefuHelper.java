/*
 * Lazily created singleton that wraps the customer-service chat SDK. Its constructor runs init
 * once, which selects the SDK's request base and installs KefuImageLoader, so every caller shares
 * one configured KfStartHelper. startChat first reports device and user details and then opens the
 * chat. fetchUnReadCount asks for the unread count, but returns without calling its listener when
 * nobody is logged in. Both methods identify the user the same way: login type "1" uses the
 * username, any other type uses the nickname, and the user id goes alongside.
 */
package rings.uwity.show.kefu;

import android.os.Build;

import com.m7.imkfsdk.KfStartHelper;
import com.moor.imkf.IMChatManager;
import com.moor.imkf.requesturl.RequestUrl;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.R;
import rings.uwity.show.config.ConfigManager;
import rings.uwity.show.loginAndVip.model.User;

public class KefuHelper {
    // 开始聊天的接待组id
    private final String ACCESS_ID = "YOUR_ACCESS_ID";
    //启动SDK并在页面中展示聊天界面
    private KfStartHelper kfStartHelper;

    public static KefuHelper getInstance() {
        return InstanceHolder.instance;
    }

    private KefuHelper() {
        init();
    }

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM runs that
     * initialisation once even under concurrent calls, so init also runs exactly once.
     */
    private static class InstanceHolder {
        private static final KefuHelper instance = new KefuHelper();
    }

    /**
     * 给登录方式加上注释
     *
     * @param loginType 登录方式
     * @return 对应的注释
     */
    private String getLoginTypeName(String loginType) {
        // A string switch throws NullPointerException when loginType is null; any unmatched code,
        // for example "7", maps to the unknown label.
        switch (loginType) {
            case "1":
                return "账号登录";
            case "2":
                return "微信登录";
            case "3":
                return "QQ登录";
            case "4":
                return "华为账号登录";
            case "5":
                return "手机号登录";
            case "6":
                return "验证码登录";
            default:
                return "未知";
        }
    }

    private void init() {
        //启动SDK并在页面中展示聊天界面
        kfStartHelper = KfStartHelper.getInstance();
        RequestUrl.setRequestBasic(RequestUrl.TENCENT_REQUEST);
        //自定义图片加载器
        kfStartHelper.setImageLoader(new KefuImageLoader());
    }

    /**
     * 提交用户信息上报用户信息
     *
     * @param user 用户信息
     */
    private void reportUserInfo(User user) {
        // A JSONException abandons the whole report after printing the trace, so the SDK receives
        // no partial object.
        try {
            JSONObject userInfoObj = new JSONObject();
            userInfoObj.put("包名", "com.dalravik.bcut.down");
            userInfoObj.put("App版本", "v1.5.6");
            userInfoObj.put("App名称", App.getContext().getString(R.string.app_name));
            userInfoObj.put("公司", App.getContext().getString(R.string.companyname));
            userInfoObj.put("渠道", App.getContext().getString(R.string.channel));
            userInfoObj.put("手机型号", Build.MODEL);
            userInfoObj.put("手机类型", Build.BRAND);
            userInfoObj.put("手机系统版本", Build.VERSION.RELEASE);
            userInfoObj.put("AndroidSDK", Build.VERSION.SDK_INT);

            userInfoObj.put("用户ID", user.getId());
            userInfoObj.put("用户名", user.getUsername());
            userInfoObj.put("用户昵称", user.getNickName());
            userInfoObj.put("会员用户", ConfigManager.getInstance().isVip() ? "是" : "不是");
            userInfoObj.put("用户登录方式", getLoginTypeName(user.getLoginType()));
            IMChatManager.getInstance().setUserOtherParams("", userInfoObj, false, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取未读消息数量
     */
    public void fetchUnReadCount(IMChatManager.HttpUnReadListen listen) {
        // Callers get no callback at all when not logged in, so they must not wait on listen in
        // that case.
        if (!ConfigManager.getInstance().isLogin()) {
            return;
        }
        User user = ConfigManager.getInstance().getUser();
        String name;
        if ("1".equals(user.getLoginType())) {
            name = user.getUsername();
        } else {
            name = user.getNickName();
        }
        IMChatManager.getInstance().getMsgUnReadCountFromService(ACCESS_ID,
                name,
                user.getId(),
                listen);
    }

    /**
     * 开始聊天
     */
    public void startChat() {
        // Assumes a current user exists, since no login check is made here; the user details reach
        // the SDK before the chat session is initialised.
        User user = ConfigManager.getInstance().getUser();
        reportUserInfo(user);
        if ("1".equals(user.getLoginType())) {
            kfStartHelper.initSdkChat(ACCESS_ID,
                    user.getUsername(),
                    user.getId());
        } else {
            kfStartHelper.initSdkChat(ACCESS_ID,
                    user.getNickName(),
                    user.getId());
        }
    }
}
