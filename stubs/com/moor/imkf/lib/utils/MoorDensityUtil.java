package com.moor.imkf.lib.utils;

import android.content.res.Resources;

/** Part of the 7moor stand-in: dp to pixels. */
public final class MoorDensityUtil {
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
