/*
 * Splash screen that loads remote settings, decides whether ads are on, may show a full-screen
 * splash ad, and then hands off to MainActivity. initViews picks one of two config requests. Each
 * request writes its results into static AppConfig and BaseAdActivity fields, retries on error,
 * and ends in scheduleSplashInit. After a 500 ms delay, initAdSdkAndShowSplash either goes
 * straight to MainActivity when AppConfig.closeAd is set, or initializes analytics and the ad SDK
 * and loads the ad. Every ad outcome ends in goToMainActivity: close, render failure, load failure
 * or SDK init failure.
 */
package com.dalravik.bcut.down.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.base.BaseActivity;
import com.dalravik.bcut.down.common.AppConfig;
import com.dalravik.bcut.down.common.BaseAdActivity;
import com.dalravik.bcut.down.common.ScreenUtils;
import com.dalravik.bcut.down.common.TTAdManagerHolder;
import com.dalravik.bcut.down.entity.AdConfigModel;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import io.reactivex.rxjava3.observers.DefaultObserver;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public class LauncherActivity extends BaseActivity {
    @BindView(R.id.splash_container)
    FrameLayout mSplashContainer;


    /**
     * Shared by both config requests. Starting at 1, onError refetches while it is 1 or 2, so at
     * most three requests go out before scheduleSplashInit runs with whatever AppConfig already
     * holds.
     */
    private int retryCount = 1;


    /**
     * Common exit: starts MainActivity, removes the splash ad view from the container, then
     * finishes with no transition animation (see finish).
     */
    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        finish();
    }

    /**
     * Requests the config stored under AppConfig.getConfigKey and turns it into the static
     * AppConfig.closeAd, AppConfig.vacation and BaseAdActivity.adIntervalMillis values;
     * MainActivity reads closeAd and vacation.
     */
    private void fetchAdConfig() {
        RxHttpFormParam request = RxHttp.postForm("api/queryConfigByKey");
        request.add("key", AppConfig.getConfigKey());

        // RxLife.asOnMain delivers results on the main thread and ties the subscription to this
        // activity's lifecycle, so the callbacks may touch views and start activities.
        request.asClass(AdConfigModel.class).to(RxLife.<AdConfigModel>asOnMain(this)).subscribe(new DefaultObserver<AdConfigModel>() {

            @Override
            public void onNext(AdConfigModel model) {

                // Only a 200 code with a non-null obj map applies the full settings; in every
                // other case only closeAd is set, from the closeAd field, where 1 means closed.
                if (model.getCode() == 200) {

                    Map<String, String> map = model.getObj();
                    if (map != null) {
                        String status = map.get("status");
                        // closeAd is decided in three tiers, and the first match wins (isSP marks
                        // that a tier decided). Tier one: status "0" and this channel's map entry
                        // equal to "1.1". Tier two: closeAd is not -1 and the channel is one of
                        // the two named below, giving closeAd == 1. Tier three: whether the
                        // channel entry is "1.1".
                        boolean isSP = false;
                        if ("0".equals(status) && "1.1".equalsIgnoreCase(map.get(getString(R.string.channel)))) {
                            AppConfig.closeAd = true;
                            isSP = true;
                        }
                        if(!isSP) {
                            String channel = getString(R.string.channel);
                            if (model.getCloseAd() != -1) {
                                if ("huawei".equals(channel)) {
                                    isSP = true;
                                    AppConfig.closeAd = model.getCloseAd() == 1;
                                }
                                else if("vivo".equals(channel)){
                                    isSP = true;
                                    AppConfig.closeAd = model.getCloseAd() == 1;
                                }
                            }
                        }
                        if(!isSP){
                            AppConfig.closeAd = "1.1".equalsIgnoreCase(map.get(getString(R.string.channel)));
                        }
                        // Order matters here. The server's vacation value comes first, a status of
                        // "0" then forces it to 0, and the "meizu" entry overrides both. Example:
                        // status "0" with meizu "2" leaves vacation at 2.
                        AppConfig.vacation = model.getVacation();
                        if("0".equals(status)){
                            AppConfig.vacation=0;
                        }
                        String meizu = map.get("meizu");
                        if ("1".equals(meizu)) {
                            AppConfig.vacation = 1;
                        }
                        else if ("2".equals(meizu)) {
                            AppConfig.vacation = 2;
                        }
                        // The "baidu" entry is read as whole minutes and converted to
                        // milliseconds, so "5" becomes 5 * 60 * 1000 = 300000. An empty, missing
                        // or non-numeric value leaves the previous interval unchanged.
                        String minutes = map.get("baidu");
                        if (!TextUtils.isEmpty(minutes)) {
                            try {
                                BaseAdActivity.adIntervalMillis = Integer.parseInt(minutes) * 60 * 1000;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        AppConfig.closeAd = model.getCloseAd() == 1;
                    }
                }
                else {
                    AppConfig.closeAd = model.getCloseAd() == 1;
                }

                // Reached for every delivered response, whatever its code, so the splash step
                // always follows.
                scheduleSplashInit();
            }

            @Override
            public void onError(Throwable e) {

                // Trace: the first failure moves retryCount from 1 to 2 and refetches, and the
                // second moves it from 2 to 3 and refetches. The third failure sees 3 > 2 and
                // proceeds without applying any settings.
                if (retryCount > 2) {
                    scheduleSplashInit();
                }
                else {
                    retryCount++;
                    fetchAdConfig();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Starts analytics with the app key and build channel and turns on automatic page tracking; it
     * is called only when ads are not closed.
     */
    private void initAnalytics() {
        UMConfigure.init(this, AppConfig.umengAppKey, getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }


    /**
     * With ads closed this goes straight to MainActivity. Otherwise it loads the ad at once if the
     * ad SDK is already initialized, or waits for TTAdManagerHolder.init to report back first.
     */
    private void initAdSdkAndShowSplash() {
        if (!AppConfig.closeAd) {
             //初始化友盟统计
            initAnalytics();
            Log.i("广告TAG", "开始初始化");
            //初始化穿山甲SDK
            if (TTAdSdk.isInitSuccess()){
                //直接加载开屏广告
                Log.i("广告TAG", "初始化成功1");
                loadSplashAd();
            } else{
                //穿山甲初始化异步，需要回调后加载广告
                TTAdManagerHolder.init(new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        Log.i("广告TAG", "初始化成功");
                        loadSplashAd();
                    }

                    @Override
                    public void fail(int i, String s) {
                        Log.i("广告TAG", "初始化失败");
                        // Marking ads closed on init failure also makes MainActivity skip its
                        // banner setup.
                        AppConfig.closeAd = true;
                        goToMainActivity();
                    }
                });
            }
        }
        else {
            goToMainActivity();
        }
    }


    /**
     * Requests a splash ad sized to the full screen, with pixel width and height as the accepted
     * image size and the same size in dp for the express view. The final 3500 is the load timeout
     * in milliseconds.
     */
    private void loadSplashAd() {
        //获取屏幕宽高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int width = ScreenUtils.getScreenWidth(this);
        int height = ScreenUtils.getScreenHeight(this);
        float expressViewWidth = ScreenUtils.getScreenWidthDp(this);
        float expressViewHeight = ScreenUtils.px2dp(this, height);
        //创建开屏广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder().setCodeId(AppConfig.getSplashCodeId()).setExpressViewAcceptedSize(expressViewWidth,expressViewHeight)
                .setImageAcceptedSize(width, height).build();
        //请求开屏广告
        TTAdManagerHolder.get().createAdNative(this).
                loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                    @Override
                    public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                        if (csjSplashAd == null) {
                            return;
                        }
                        //展示广告
                        mSplashContainer.setVisibility(View.VISIBLE);
                        // After the ad view is attached, the activity stays on the ad until the
                        // close callback below fires.
                        csjSplashAd.showSplashView(mSplashContainer);
                        //监听广告生命周期
                        csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                            @Override
                            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                                Log.d("广告TAG", "onAdShow");
                            }

                            @Override
                            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                                Log.d("广告TAG", "onAdClicked"); }

                            @Override
                            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                                // Any close type leads to MainActivity; this is the normal way out
                                // once an ad has shown.
                                goToMainActivity();
                            }
                        });
                    }

                    @Override
                    public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                        goToMainActivity();
                    }

                    @Override
                    public void onSplashLoadSuccess() {
                    }

                    @Override
                    public void onSplashLoadFail(CSJAdError csjAdError) {
                        goToMainActivity();
                    }
                }, 3500);
    }

    /**
     * Used by initViews when the config key is "1" or no splash code id is set. It queries the
     * fixed package-name key and stores the app name and per-channel strings through AppConfig
     * setters. It then applies the same vacation and interval rules as fetchAdConfig.
     */
    private void fetchAppConfig() {
        RxHttpFormParam request = RxHttp.postForm("api/queryConfigByKey");
        request.add("key", "com.dalravik.bcut.down");

        request.asClass(AdConfigModel.class).to(RxLife.<AdConfigModel>asOnMain(this)).subscribe(new DefaultObserver<AdConfigModel>() {

            @Override
            public void onNext(AdConfigModel model) {
                if (model.getCode() == 200) {
                    Map<String, String> map = model.getObj();
                    if (map != null) {
                        String appName = map.get("appName");
                        AppConfig.setAppName(appName);
                        String huawei = map.get("huawei");
                        AppConfig.setHuaweiConfig(huawei);
                        String vivo = map.get("vivo");
                        AppConfig.setVivoConfig(vivo);
                        String xiaomi = map.get("xiaomi");
                        AppConfig.setXiaomiConfig(xiaomi);
                        String oppo = map.get("oppo");
                        AppConfig.setOppoConfig(oppo);
                        String threesection = map.get("three");
                        AppConfig.setThreeConfig(threesection);
                        String channel = getString(R.string.channel);
                        // Unlike fetchAdConfig, this has no status-based tier. A closeAd of -1
                        // uses the channel's map entry equal to "1.1". Otherwise the two named
                        // channels take closeAd == 1, and every other channel again uses the map
                        // entry.
                        if (model.getCloseAd() == -1) {
                            AppConfig.closeAd = "1.1".equalsIgnoreCase(map.get(getString(R.string.channel)));
                        }else {
                            if("huawei".equals(channel) || "vivo".equals(channel)){
                                AppConfig.closeAd = model.getCloseAd() == 1;
                            }else {
                                AppConfig.closeAd = "1.1".equalsIgnoreCase(map.get(getString(R.string.channel)));
                            }
                        }
                        AppConfig.vacation = model.getVacation();
                        String status = map.get("status");
                        if("0".equals(status)){
                            AppConfig.vacation=0;
                        }
                        String meizu = map.get("meizu");
                        if ("1".equals(meizu)) {
                            AppConfig.vacation = 1;
                        }
                        else if ("2".equals(meizu)) {
                            AppConfig.vacation = 2;
                        }
                        String minutes = map.get("baidu");
                        if (!TextUtils.isEmpty(minutes)) {
                            try {
                                BaseAdActivity.adIntervalMillis = Integer.parseInt(minutes) * 60 * 1000;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        AppConfig.closeAd = model.getCloseAd() == 1;
                    }
                }
                else {
                    AppConfig.closeAd = model.getCloseAd() == 1;
                }

                scheduleSplashInit();
            }

            @Override
            public void onError(Throwable e) {
                // Same three-attempt limit as fetchAdConfig, counted with the shared retryCount.
                if (retryCount > 2) {
                    scheduleSplashInit();
                }
                else {
                    retryCount++;
                    fetchAppConfig();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Final gate before the ad SDK: with no splash code id, ads are forced off, so
     * initAdSdkAndShowSplash goes straight to MainActivity.
     */
    private void scheduleSplashInit() {
        if (TextUtils.isEmpty(AppConfig.getSplashCodeId())) {
            AppConfig.closeAd = true;
        }
        // The Handler is created on the main thread, where asOnMain delivers the callbacks, so the
        // delayed call runs on the main looper 500 ms later.
        new Handler().postDelayed(() -> initAdSdkAndShowSplash(), 500);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        // When the system only brings an existing task forward, this instance finishes at once.
        // The running screens then show, and the static ad timers below keep their values.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Resets the shared ad timing state for a cold start before any request.
        BaseAdActivity.adShowTime =0;
        BaseAdActivity.adCloseTime =0;
        BaseAdActivity.isColdStart = true;
        // Chooses fetchAppConfig when the config key is "1" or no splash code id exists, and
        // fetchAdConfig otherwise.
        if ("1".equals(AppConfig.getConfigKey())|| TextUtils.isEmpty(AppConfig.getSplashCodeId())) {
            fetchAppConfig();
        }
        else {
            fetchAdConfig();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, so the no-title and
        // fullscreen settings come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
    }
}
