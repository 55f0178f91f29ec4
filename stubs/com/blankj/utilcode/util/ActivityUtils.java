package com.blankj.utilcode.util;

import android.app.Activity;

import java.util.ArrayList;

/** Part of the AndroidUtilCode replacement: the live activities that Utils.init keeps. */
public final class ActivityUtils {
    /** The last resumed activity that is still alive, or null. */
    public static Activity getTopActivity() {
        return Utils.ACTIVITIES.isEmpty() ? null : Utils.ACTIVITIES.getLast();
    }

    public static void finishAllActivities() {
        for (Activity activity : new ArrayList<>(Utils.ACTIVITIES)) {
            activity.finish();
        }
    }
}
