/*
 * Converts dp to whole pixels for the given context by handing the work to QMUIDisplayHelper.
 */
package lib.common.app.util;

import android.content.Context;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public final class DensityUtil {
    public static int dp2px(Context context, int dp) {
        return QMUIDisplayHelper.dp2px(context, dp);
    }
}
