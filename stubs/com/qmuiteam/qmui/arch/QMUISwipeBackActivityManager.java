package com.qmuiteam.qmui.arch;

import android.app.Application;

/**
 * Stand-in for QMUI arch's swipe-back activity tracker; the stand-in activities have no swipe-back.
 */
public class QMUISwipeBackActivityManager {
    public static void init(Application application) {
    }
}
