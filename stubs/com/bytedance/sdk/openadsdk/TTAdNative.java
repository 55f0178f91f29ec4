package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

/** Part of the Pangle stand-in: every ad request fails with "no ad". */
public final class TTAdNative {
    public interface CSJSplashAdListener {
        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);

        default void onSplashLoadSuccess() {
        }

        default void onSplashLoadSuccess(CSJSplashAd ad) {
        }

        void onSplashLoadFail(CSJAdError error);
    }

    /**
     * Ignores slot and timeout and makes no request, unlike Pangle's SDK.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSplashLoadFail(new CSJAdError(20001, "no ad")));
    }
}
