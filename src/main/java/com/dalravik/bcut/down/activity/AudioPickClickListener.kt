package com.dalravik.bcut.down.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.dalravik.bcut.down.entity.PickerMediaParameter

/**
 * Opens the media picker restricted by PickerMediaParameter's audio() option.
 * 音频选取点击事件实现
 * @property launcher 音频选择器
 */
internal class AudioPickClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) : View.OnClickListener {

    /**
     * Each click opens the picker limited to audio; the result reaches the registered callback.
     */
    override fun onClick(v: View?) {
        launcher.launch(
            PickerMediaParameter().audio()
        )
    }
}
