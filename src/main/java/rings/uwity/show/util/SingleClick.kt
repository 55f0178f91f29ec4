/*
 * Debounces view clicks: the last accepted click time lives in a view tag, and clicks arriving
 * within the interval are dropped.
 */
package rings.uwity.show.util

import android.view.View
import android.widget.Checkable

private const val LAST_CLICK_TAG = 1766613352

val <T : View> T.lastClickTime: Long
    get() {
        val time = getTag(LAST_CLICK_TAG)
        return if (time is Long) time else 0
    }

fun <T : View> T.setLastClickTime(time: Long) {
    setTag(LAST_CLICK_TAG, time)
}

fun <T : View> T.singleClick(onClickListener: View.OnClickListener, interval: Long = 200) {
    setOnClickListener {
        val current = System.currentTimeMillis()
        // Checkable views bypass the interval so each toggle is delivered; an unset tag reads as
        // 0, so the first click passes.
        if (current - lastClickTime > interval || this is Checkable) {
            setLastClickTime(current)
            onClickListener.onClick(this)
        }
    }
}
