package com.dalravik.bcut.down.common;

import android.app.Activity;

/**
 * Holds the screen that shows banner ads and whether banners may load.
 */
public final class BannerAdManager {
    private static final BannerAdManager INSTANCE = new BannerAdManager();
    private Activity activity;
    private boolean enabled = true;

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    public BannerAdManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
