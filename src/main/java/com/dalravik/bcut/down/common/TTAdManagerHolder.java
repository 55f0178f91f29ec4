package com.dalravik.bcut.down.common;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.base.RecommendSwitch;

/**
 * Initialises the ad SDK once, with the user's personalisation choice, and hands out its manager.
 */
public final class TTAdManagerHolder {
    public static void init(TTAdSdk.InitCallback callback) {
        TTAdSdk.init(App.getContext(), new TTAdConfig.Builder()
                .personalized(RecommendSwitch.isEnabled())
                .build());
        TTAdSdk.start(callback);
    }

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
