package com.dalravik.bcut.down.common;

import com.dalravik.bcut.down.base.BaseActivity;

/**
 * Base of the screens with ads, and the ad timing that the launcher resets on a cold start.
 */
public abstract class BaseAdActivity extends BaseActivity {
    /** Least time between two full-screen ads, in milliseconds; the backend's "baidu" minutes. */
    public static int adIntervalMillis = 60 * 1000;
    public static long adShowTime;
    public static long adCloseTime;
    public static boolean isColdStart = true;
}
