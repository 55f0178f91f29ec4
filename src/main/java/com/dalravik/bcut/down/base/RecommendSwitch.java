package com.dalravik.bcut.down.base;

import android.content.Context;

import com.dalravik.bcut.down.App;

/**
 * The user's 个性化推荐 (personalised ads) choice, kept across starts; on by default.
 */
public final class RecommendSwitch {
    private static final String PREFS = "settings";
    private static final String KEY = "personal_recommend";

    public static boolean isEnabled() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    public static void setEnabled(boolean enabled) {
        App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }
}
