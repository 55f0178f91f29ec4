/*
 * A dialog with a message above one styled button. The dialog can't be cancelled, so the button is
 * the only way shown here to close it.
 */
package rings.uwity.show.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A notice with one button; the button closes it and calls back with its index (0) and the dialog.
 */
class TipsDialog(
    activity: Activity,
    private val buttonBackground: Int,
    private val content: String,
    private val buttonText: String,
    private val onClick: (Int, Dialog) -> Unit
) : Dialog(activity) {
    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 48, 48, 48)
        }
        root.addView(TextView(activity).apply { text = content; textSize = 16f })
        root.addView(Button(activity).apply {
            text = buttonText
            setBackgroundResource(buttonBackground)
            setOnClickListener {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed. The index passed is always 0.
                dismiss()
                onClick(0, this@TipsDialog)
            }
        })
        setContentView(root)
        // Back presses and outside touches don't close it.
        setCancelable(false)
    }
}
