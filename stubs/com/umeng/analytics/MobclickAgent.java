package com.umeng.analytics;

/** Stand-in for the Umeng analytics SDK, which is not rebuilt. */
public final class MobclickAgent {
    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
