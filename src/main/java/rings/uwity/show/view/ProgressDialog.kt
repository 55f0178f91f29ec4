/*
 * A dialog holding a fixed label over a horizontal progress bar. Callers set the bar's maximum and
 * current value directly through the two setters.
 */
package rings.uwity.show.view

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A progress bar in a dialog; closing it (back or outside) calls onClose.
 */
class ProgressDialog(activity: Activity, private val onClose: () -> Unit) : Dialog(activity) {
    private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)

    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        root.addView(TextView(activity).apply { text = "正在生成..." })
        root.addView(bar, LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // Runs only when the dialog is cancelled (back key or touch outside), not when code calls
        // dismiss().
        setOnCancelListener { onClose() }
    }

    /**
     * The progress value is shown relative to this maximum, so set it before the values that use
     * it.
     */
    fun setMaxProgress(max: Int) {
        bar.max = max
    }

    fun setProgress(progress: Int) {
        bar.progress = progress
    }
}
