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
import com.rxjava.rxlife.f_2;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import rings.uwity.show.App;
import rings.uwity.show.ad.AdBaseActivity;
import rings.uwity.show.ad.AdSdkManager;
import rings.uwity.show.ad.AdSettings;
import rings.uwity.show.ad.ScreenUtils;
import rings.uwity.show.base.BaseActivity;
import rings.uwity.show.config.AppConstants;
import rings.uwity.show.config.ConfigManager;
import rings.uwity.show.loginAndVip.model.AdConfigModel;

import rxhttp.wrapper.param.o;
import rxhttp.wrapper.param.q;

/**
 * Splash screen: it may fetch remote ad config, then initialises the ad SDK and may show a splash
 * ad. Every exit path starts MainActivity and finishes this activity.
 */
public class LauncherActivity extends BaseActivity {

    @BindView(R.id.splash_container)
    @SuppressLint("NonConstantResourceId")
    FrameLayout mSplashContainer;

    /**
     * Counts config requests. onError retries until this exceeds 2, so at most three requests go
     * out (1→2, 2→3, then 3>2 proceeds) before the flow continues without config.
     */
    private int retryCount = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    /**
     * Analytics init runs here, not in init(), so a umengAppKey received in fetchAdConfig is
     * already applied when the SDK is configured.
     */
    private void startMainActivity() {
        initUmeng();
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    private void initUmeng() {
        // 友盟初始化
        UMConfigure.init(this, AppConstants.umengAppKey, getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
        // 开启自动页面采集功能
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }


    /**
     * showAd false skips the splash even when SDK init succeeds. Both outcomes are posted to the
     * UI thread because they start an activity or touch views.
     */
    private void initAdSdk(boolean showAd) {
        Log.i("广告TAG", "开始初始化");

        AdSdkManager.init(new TTAdSdk.Callback() {

            @Override
            public void fail(int i, String s) {
                Log.i("广告TAG", "初始化失败");
                // A failed init leaves ads disabled in the shared AdSettings flag, not just for
                // this screen.
                AdSettings.adDisabled = true;
                runOnUiThread(this::goToMain);
            }

            @Override
            public void success() {
                Log.i("广告TAG", "初始化成功");
                runOnUiThread(() -> {
                    // The splash loads only when all three hold: the remote splash switch, the
                    // caller's flag, and no global disable.
                    if (AdSettings.showSplashAd && showAd && !AdSettings.adDisabled) {
                        loadSplashAd2();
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


    private void loadSplashAd2() {
        if (!AdSdkManager.isReady()) {
            return;
        }
        final DisplayMetrics dm = new DisplayMetrics();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getRealMetrics(dm);
        int width = ScreenUtils.getScreenWidth(this);
        int height = ScreenUtils.getScreenHeight(this);

        float expressViewWidth = ScreenUtils.getExpressWidth(this);
        // Express height is derived from the full screen height taken above.
        float expressViewHeight = ScreenUtils.getExpressHeight(this, height);

        // 创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdSettings.getSplashCodeId())
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setImageAcceptedSize(width, height)
                .build();

        TTAdNative ttAdNative = AdSdkManager.getAdManager().createAdNative(this);
        // 3000 is the load timeout in milliseconds given to the SDK. Load and render failures go
        // straight to MainActivity.
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                if (ad == null) {
                    return;
                }
                // The container becomes visible only once a rendered ad exists.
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

            // Nothing happens on load; the ad is shown from onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

            }


            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                startMainActivity();
            }
        }, 3000);
    }

    private void fetchAdConfig() {
        // The package name is a fixed prefix plus the channel string, e.g. channel "huawei" gives
        // "com.dalravik.bcut.down.huawei".
        q request = o.t("api/queryAdIdByPackage");
        request.x("packageName", "com.dalravik.bcut.down." + App.getContext().getString(R.string.channel));

        request.c(AdConfigModel.class)
                .j(f_2.c(this))
                .c(new io.reactivex.rxjava3.observers.b<AdConfigModel>() {
                    @Override
                    public void onNext(AdConfigModel o) {
                        System.out.println(o);
                        // Ad IDs are applied only for code 200 with status 1. Otherwise only
                        // closeAd is read, and previously set IDs are kept.
                        if (o.getCode() == 200 && 1 == o.getStatus()) {
                            AdSettings.setAdAppId(o.getAdAppId());
                            AdSettings.setSplashCodeId(o.getSplashCodeId());
                            AdSettings.setVideoCodeId(o.getVideoCodeId());
                            AdSettings.setDialogCodeId(o.getDialogCodeId());
                            AdSettings.setBannerCodeId(o.getBannerCodeId());

                            String channel = App.getContext().getString(R.string.channel);
                            // Each listed channel compares its own field with "1.5.6", ignoring
                            // case. A null field yields false. An unlisted channel leaves
                            // adDisabled as it was.
                            switch (channel) {
                                case "three":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getThree());
                                    break;
                                case "huawei":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getHuawei());
                                    break;
                                case "tecent":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getTencent());
                                    break;
                                case "xiaomi":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getXiaomi());
                                    break;
                                case "oppo":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getOppo());
                                    break;
                                case "vivo":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getVivo());
                                    break;
                                case "honor":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getHonor());
                                    break;
                                case "baidu":
                                    AdSettings.adDisabled = "1.5.6".equalsIgnoreCase(o.getBaidu());
                                    break;
                            }

                            // closeAd == 1 overrides whatever the channel check decided.
                            if (o.getCloseAd() == 1) {
                                AdSettings.adDisabled = true;
                            }
                            AdSettings.adMode = o.getVacationNormal();
                            AdSettings.adMode = o.getAdGeneralMode();

                            // 解析是否显示开屏广告
                            AdSettings.showSplashAd = o.getIsShowSplashAd() != 1;

                            // A null key, or one of five characters or fewer, keeps the default
                            // analytics key.
                            if (o.getUmengId() != null && o.getUmengId().length() > 5) {
                                AppConstants.umengAppKey = o.getUmengId();
                            }
                        } else {
                            boolean closeAd = 1 == o.getCloseAd();
                            AdSettings.adDisabled = closeAd;
                        }
                        // Both branches continue, so any successful response leads to
                        // scheduleAdInit(true).
                        proceedToNext();
                    }

                    @Override
                    public void onError(Throwable throwable) {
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

    /**
     * After a config fetch the splash is allowed; without remote config, init() passes false
     * instead.
     */
    private void proceedToNext() {
        scheduleAdInit(true);
    }

    /**
     * An empty splash code ID disables ads before the SDK starts. The SDK init is posted to the
     * main looper after 500 ms.
     */
    private void scheduleAdInit(boolean showSplash) {
        if (TextUtils.isEmpty(AdSettings.getSplashCodeId())) {
            AdSettings.adDisabled = true;
        }
        new Handler(getMainLooper()).postDelayed(() -> initAdSdk(showSplash), 500);
    }

    /**
     * Suppresses the exit animation so the switch to the next screen is not animated.
     */
    @Override
    public void finish() {
        super.finish();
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

        // First-launch is cleared and both ad timestamps are reset to 0 on every cold start,
        // before any network work begins.
        ConfigManager.getInstance().setFirstLaunch(false);
        AdBaseActivity.adShowEndTime = 0;
        AdBaseActivity.adShowStartTime = 0;

        if (AppConstants.enableCache) {
            AppConstants.initCache();
        }

        // 根据是否启用远程配置来决定流程
        if (AdSettings.remoteConfigEnabled) {
            // 启用远程配置：先获取配置，然后再初始化广告SDK
            fetchAdConfig();
        } else {
            // 禁用远程配置：直接使用默认配置，不调用fetchAdConfig
            scheduleAdInit(false);
        }
    }

    /**
     * Detaches any ad view from the container before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        super.onDestroy();
    }
}
