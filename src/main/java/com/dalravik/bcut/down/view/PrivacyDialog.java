/*
 * Shows a consent dialog that cannot be cancelled, and records acceptance in the "privacy"
 * preferences so that later calls return false without showing anything. Only the positive button
 * saves the flag. Refusing leaves it unset, so the dialog appears again on the next call.
 */
package com.dalravik.bcut.down.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.dalravik.bcut.down.R;

/**
 * The privacy notice shown until the user has accepted it once.
 */
public final class PrivacyDialog {
    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    private static final String PREFS = "privacy";
    private static final String KEY = "accepted";

    /** Shows the notice unless it was accepted before; returns whether it was shown. */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY, false)) {
            return false;
        }
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle("用户协议和隐私政策")
                .setMessage("欢迎使用" + appName + "！请您仔细阅读《用户协议》和《隐私政策》，"
                        + "我们会按照其中的约定收集、使用您的信息。点击“同意”即表示您已阅读并同意上述协议。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    // The flag is written with apply(), which saves in the background, before the
                    // listener runs.
                    prefs.edit().putBoolean(KEY, true).apply();
                    listener.onPositiveClick();
                })
                .setNegativeButton("不同意", (dialog, which) -> listener.onNegtiveClick())
                .show();
        // True means the answer will arrive later through the listener; false means no listener
        // call follows.
        return true;
    }
}
