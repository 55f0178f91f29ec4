/*
 * Reads the screen size in pixels from the context's display metrics, and turns pixels into dp by
 * dividing by the display density.
 */
package com.dalravik.bcut.down.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and dp.
 */
public final class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        return px2dp(context, getScreenWidth(context));
    }

    public static float px2dp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This is float division and is not rounded, so 1080 px at density 3.0 gives 360.0 dp.
        return px / metrics.density;
    }
}
