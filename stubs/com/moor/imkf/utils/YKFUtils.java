package com.moor.imkf.utils;

import android.app.Application;

/** Part of the 7moor stand-in: the application the SDK was started with (none until init). */
public final class YKFUtils {
    private static final YKFUtils INSTANCE = new YKFUtils();
    private Application application;

    public static YKFUtils getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
