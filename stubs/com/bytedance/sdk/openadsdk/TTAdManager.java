package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** Part of the Pangle stand-in. */
public final class TTAdManager {
    public TTAdNative createAdNative(Activity activity) {
        return new TTAdNative();
    }
}
