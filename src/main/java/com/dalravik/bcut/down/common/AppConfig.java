package com.dalravik.bcut.down.common;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.R;

/**
 * Build settings and the switches that the backend's config sets at start.
 */
public final class AppConfig {
    /** Ads switched off by the backend, or because there is no splash ad id. */
    public static boolean closeAd;
    /** 0 normal, 1 or 2: the backend's holiday modes (2 turns the banner manager off). */
    public static int vacation;
    /** The Umeng app key (empty). */
    public static String umengAppKey = "";
    /** Whether a splash ad may show at start (the backend's isShowSplashAd). */
    public static boolean showSplashAd = true;
    /** Whether the launcher asks the backend for the ad ids before the ad SDK starts. */
    public static boolean remoteConfigEnabled = true;

    private static String splashCodeId = "887000001";
    private static String adAppId;
    private static String videoCodeId;
    private static String dialogCodeId;
    private static String bannerCodeId;
    private static String appName;
    private static String huaweiConfig;
    private static String vivoConfig;
    private static String xiaomiConfig;
    private static String oppoConfig;
    private static String threeConfig;

    /** The key of this build's config on the backend: the package and the channel. */
    public static String getConfigKey() {
        return "com.dalravik.bcut.down." + App.getInstance().getString(R.string.channel);
    }

    public static String getSplashCodeId() {
        return splashCodeId;
    }

    public static void setSplashCodeId(String codeId) {
        splashCodeId = codeId;
    }

    public static void setAdAppId(String appId) {
        adAppId = appId;
    }

    public static void setVideoCodeId(String codeId) {
        videoCodeId = codeId;
    }

    public static void setDialogCodeId(String codeId) {
        dialogCodeId = codeId;
    }

    public static void setBannerCodeId(String codeId) {
        bannerCodeId = codeId;
    }

    public static void setAppName(String appName) {
        AppConfig.appName = appName;
    }

    public static void setHuaweiConfig(String config) {
        huaweiConfig = config;
    }

    public static void setVivoConfig(String config) {
        vivoConfig = config;
    }

    public static void setXiaomiConfig(String config) {
        xiaomiConfig = config;
    }

    public static void setOppoConfig(String config) {
        oppoConfig = config;
    }

    public static void setThreeConfig(String config) {
        threeConfig = config;
    }
}
