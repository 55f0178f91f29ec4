package lib.common.app.util;

import android.app.Activity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

/**
 * Status bar styles of the screens.
 */
public final class StatusBarUtil {
    /** Content drawn under a transparent status bar. */
    public static void setTransparent(Activity activity) {
        QMUIStatusBarHelper.translucent(activity);
    }

    /** Dark status bar text on the app's light bars. */
    public static void setDefault(Activity activity) {
        QMUIStatusBarHelper.setStatusBarLightMode(activity);
    }
}
