/*
 * Starts the media picker for audio files when the attached view is clicked, through a launcher
 * that the activity registered.
 */
package com.dalravik.bcut.down.activity

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.dalravik.bcut.down.entity.PickerMediaParameter

class PickerLaunchClickListener(
    private val launcher: ActivityResultLauncher<PickerMediaParameter>
) : View.OnClickListener {

    override fun onClick(v: View) {
        launcher.launch(PickerMediaParameter().audio())
    }
}
