package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

/** Part of the Pangle stand-in; never handed out, since the stand-in has no ads. */
public abstract class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public abstract void showSplashView(ViewGroup container);

    public abstract void setSplashAdListener(SplashAdListener listener);
}
