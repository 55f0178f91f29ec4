package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Pangle ad SDK, which is not rebuilt: it initialises at once and never has an
 * ad, so the project's own no-ad paths run.
 */
public final class TTAdSdk {
    private static boolean initSuccess;

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void init(Context context, TTAdConfig config) {
        initSuccess = true;
    }

    public static void start(InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public static void start(Callback callback) {
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
