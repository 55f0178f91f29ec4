/*
 * Each click launches the given picker with the video() parameter; the result goes to the callback
 * registered with that launcher.
 */
package com.dalravik.bcut.down.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.dalravik.bcut.down.entity.PickerMediaParameter

internal class VideoPickClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>)
    : View.OnClickListener {
    override fun onClick(v: View) {
        launcher.launch(PickerMediaParameter().video())
    }
}
