/*
 * Starts the audio picker through the given launcher on each click, passing a parameter set up for
 * audio.
 */
package com.dalravik.bcut.down.activity

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.dalravik.bcut.down.entity.PickerMediaParameter

internal class AudioPickListener(private val pickerLauncher: ActivityResultLauncher<PickerMediaParameter>)
    : View.OnClickListener {

    override fun onClick(v: View) {
        pickerLauncher.launch(PickerMediaParameter().audio())
    }
}
