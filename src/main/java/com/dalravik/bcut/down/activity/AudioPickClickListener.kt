package com.dalravik.bcut.down.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.dalravik.bcut.down.entity.PickerMediaParameter

/**
 * Opens the media picker restricted by PickerMediaParameter's audio() option.
 */
internal class AudioPickClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) : View.OnClickListener {
    override fun onClick(v: View) = launcher.launch(PickerMediaParameter().audio())
}
