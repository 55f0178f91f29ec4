/*
 * Runs the startup screen. When remote config is enabled, init fetches ad configuration from the
 * server and writes it into the shared AppConfig fields; otherwise it goes straight on. Either
 * way, after a 500 ms delay it initialises the ad SDK and then shows a splash ad in
 * mSplashContainer or opens MainActivity. Once the ad step is reached, a failed SDK init, a failed
 * load or render, and a closed splash ad all lead to startMainActivity. A failed config request is
 * sent again, up to three attempts in all, and then the flow continues with whatever AppConfig
 * already holds.
 */
package rings.uwity.show.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.dalravik.bcut.down.R;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.common.AppConfig;
import com.dalravik.bcut.down.common.BaseAdActivity;
import com.dalravik.bcut.down.common.ScreenUtils;
import com.dalravik.bcut.down.common.TTAdManagerHolder;

import io.reactivex.rxjava3.observers.DefaultObserver;

import rings.uwity.show.base.BaseActivity;
import rings.uwity.show.config.AppConstants;
import rings.uwity.show.config.ConfigManager;
import rings.uwity.show.loginAndVip.model.AdConfigModel;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public class LauncherActivity extends BaseActivity {

    @BindView(R.id.splash_container)
    @SuppressLint("NonConstantResourceId")
    FrameLayout mSplashContainer;

    /**
     * Attempt counter that starts at 1. onError fetches again while it is at most 2, so the third
     * failed attempt moves on without a server config.
     */
    private int retryCount = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    /**
     * Analytics is initialised here, at the end of the launch flow, so it reads any umengAppKey
     * that fetchAdConfig replaced. Finishing removes the launcher from the back stack.
     */
    private void startMainActivity() {
        initUmeng();
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    private void initUmeng() {
        // 友盟初始化
        UMConfigure.init(this, AppConfig.umengAppKey, getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
        // 开启自动页面采集功能
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }


    /**
     * showAd is false when remote config is disabled, which skips the splash ad even after a
     * successful init. Both callbacks switch to the UI thread before navigating or touching views.
     */
    private void initAdSdk(boolean showAd) {
        Log.i("广告TAG", "开始初始化");

        TTAdManagerHolder.init(new TTAdSdk.InitCallback() {

            @Override
            public void fail(int i, String s) {
                Log.i("广告TAG", "初始化失败");
                // A failed init leaves ads disabled in the shared AppConfig flag, not just for
                // this screen.
                AppConfig.closeAd = true;
                runOnUiThread(this::goToMain);
            }

            @Override
            public void success() {
                Log.i("广告TAG", "初始化成功");
                runOnUiThread(() -> {
                    // The splash ad loads only if all three hold: the server allows splash ads,
                    // the caller asked for one, and ads are not closed. For example, closeAd set
                    // by an empty splash code id in scheduleAdInit sends the user straight on.
                    if (AppConfig.showSplashAd && showAd && !AppConfig.closeAd) {
                        loadSplashAd();
                    } else {
                        goToMain();
                    }

                });
            }


            private void goToMain() {
                startMainActivity();
            }

        });
    }


    /**
     * Requests a splash ad sized to the full screen, in pixels for image ads and in dp for express
     * ads. The trailing 3000 is the load timeout in milliseconds.
     */
    private void loadSplashAd() {
        // If this is called before the SDK has initialised, it still reaches MainActivity instead
        // of making a request.
        if (!TTAdSdk.isInitSuccess()) {
            startMainActivity();
            return;
        }
        final DisplayMetrics dm = new DisplayMetrics();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getRealMetrics(dm);
        int width = ScreenUtils.getScreenWidth(this);
        int height = ScreenUtils.getScreenHeight(this);

        float expressViewWidth = ScreenUtils.getScreenWidthDp(this);
        float expressViewHeight = ScreenUtils.px2dp(this, height);

        // 创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AppConfig.getSplashCodeId())
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setImageAcceptedSize(width, height)
                .build();

        TTAdNative ttAdNative = TTAdManagerHolder.get().createAdNative(this);
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                if (ad == null) {
                    return;
                }
                // The container is made visible before the ad draws into it.
                mSplashContainer.setVisibility(View.VISIBLE);
                ad.showSplashView(mSplashContainer);
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        Log.d("广告TAG", "onAdShow");
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        Log.d("广告TAG", "onAdClicked");
                    }

                    // Any close type i leads on to MainActivity.
                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                        startMainActivity();
                    }
                });
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                startMainActivity();
            }

            // Nothing is done on load; display waits for onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

            }


            // Load and render failures both fall back to MainActivity, so a failed ad does not
            // hold the user on the launcher.
            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                startMainActivity();
            }
        }, 3000);
    }

    /**
     * Posts the package name to the ad-config endpoint and parses the reply into AdConfigModel.
     * RxLife ties the subscription to this activity's lifecycle and delivers results on the main
     * thread.
     */
    private void fetchAdConfig() {
        // The package name is a fixed prefix plus the channel string, e.g. channel "huawei" gives
        // "com.dalravik.bcut.down.huawei".
        RxHttpFormParam request = RxHttp.postForm("api/queryAdIdByPackage");
        request.add("packageName", "com.dalravik.bcut.down." + App.getContext().getString(R.string.channel));

        request.asClass(AdConfigModel.class)
                .to(RxLife.<AdConfigModel>asOnMain(this))
                .subscribe(new DefaultObserver<AdConfigModel>() {
                    @Override
                    public void onNext(AdConfigModel o) {
                        System.out.println(o);
                        // Only a reply with code 200 and status 1 updates the ad ids. Any other
                        // reply only sets closeAd from the server's closeAd field, so code 500
                        // with closeAd 0 clears closeAd.
                        if (o.getCode() == 200 && 1 == o.getStatus()) {
                            AppConfig.setAdAppId(o.getAdAppId());
                            AppConfig.setSplashCodeId(o.getSplashCodeId());
                            AppConfig.setVideoCodeId(o.getVideoCodeId());
                            AppConfig.setDialogCodeId(o.getDialogCodeId());
                            AppConfig.setBannerCodeId(o.getBannerCodeId());

                            String channel = App.getContext().getString(R.string.channel);
                            // Each listed channel compares its own field with "1.5.6", ignoring
                            // case. A null field yields false. An unlisted channel leaves
                            // AppConfig.closeAd as it was.
                            switch (channel) {
                                case "three":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getThree());
                                    break;
                                case "huawei":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getHuawei());
                                    break;
                                case "tecent":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getTencent());
                                    break;
                                case "xiaomi":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getXiaomi());
                                    break;
                                case "oppo":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getOppo());
                                    break;
                                case "vivo":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getVivo());
                                    break;
                                case "honor":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getHonor());
                                    break;
                                case "baidu":
                                    AppConfig.closeAd = "1.5.6".equalsIgnoreCase(o.getBaidu());
                                    break;
                            }

                            // The server's global closeAd of 1 overrides the per-channel result,
                            // which is why it is checked after the switch.
                            if (o.getCloseAd() == 1) {
                                AppConfig.closeAd = true;
                            }
                            AppConfig.vacation = o.getVacationNormal();
                            AppConfig.vacation = o.getAdGeneralMode();

                            // 解析是否显示开屏广告
                            AppConfig.showSplashAd = o.getIsShowSplashAd() != 1;

                            // A null umengId, or one of five characters or fewer such as a
                            // four-character id, leaves the existing key in place.
                            if (o.getUmengId() != null && o.getUmengId().length() > 5) {
                                AppConfig.umengAppKey = o.getUmengId();
                            }
                        } else {
                            AppConfig.closeAd = 1 == o.getCloseAd();
                        }
                        // Both branches continue to the ad step. proceedToNext always asks for a
                        // splash ad, unlike the path taken when remote config is disabled.
                        proceedToNext();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Trace: attempt 1 fails and the counter goes 1→2, attempt 2 fails and it
                        // goes 2→3, attempt 3 fails with 3>2 and the flow proceeds.
                        if (retryCount > 2) {
                            proceedToNext();
                        } else {
                            retryCount++;
                            fetchAdConfig();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private void proceedToNext() {
        scheduleAdInit(true);
    }

    private void scheduleAdInit(boolean showSplash) {
        // With no splash code id no splash request can be made, so ads are closed before the SDK
        // starts. The postDelayed call then runs initAdSdk 500 ms later on the main looper.
        if (TextUtils.isEmpty(AppConfig.getSplashCodeId())) {
            AppConfig.closeAd = true;
        }
        new Handler(getMainLooper()).postDelayed(() -> initAdSdk(showSplash), 500);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the exit animation, so the switch to MainActivity shows no
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        // 任务被带到前台时直接结束，不走启动流程
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Marks the first launch as done and resets BaseAdActivity's ad show and close times to 0
        // before any ad flow starts.
        ConfigManager.getInstance().setFirstLaunch(false);
        BaseAdActivity.adCloseTime = 0;
        BaseAdActivity.adShowTime = 0;

        if (AppConstants.enableCache) {
            AppConstants.initCache();
        }

        // 根据是否启用远程配置来决定流程
        if (AppConfig.remoteConfigEnabled) {
            // 启用远程配置：先获取配置，然后再初始化广告SDK
            fetchAdConfig();
        } else {
            // 禁用远程配置：直接使用默认配置，不调用fetchAdConfig
            scheduleAdInit(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the container releases any splash ad view attached in onSplashRenderSuccess.
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        super.onDestroy();
    }
}
