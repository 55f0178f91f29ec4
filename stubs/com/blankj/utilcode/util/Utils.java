package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

/**
 * Replacement for AndroidUtilCode's Utils (com.blankj:utilcode, not served): init(Application)
 * keeps the list of live activities, oldest first, that ActivityUtils reads.
 */
public final class Utils {
    static final LinkedList<Activity> ACTIVITIES = new LinkedList<>();
    private static Application app;

    public static void init(Application application) {
        if (app == application) {
            return;
        }
        // A new application (a new process) starts with no activities.
        ACTIVITIES.clear();
        app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ACTIVITIES.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The resumed screen is the top one.
                ACTIVITIES.remove(activity);
                ACTIVITIES.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ACTIVITIES.remove(activity);
            }
        });
    }
}
