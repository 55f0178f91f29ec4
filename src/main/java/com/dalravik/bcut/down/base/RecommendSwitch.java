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

    /** Whether the choice is offered at all: on the vivo channel, as the settings page shows it. */
    public static boolean opNoticeState() {
        return "vivo".equals(App.getContext().getString(com.dalravik.bcut.down.R.string.channel));
    }

    public static void setEnabled(boolean enabled) {
        App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }
}
