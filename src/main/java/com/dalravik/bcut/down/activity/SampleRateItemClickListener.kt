package com.dalravik.bcut.down.activity

import android.view.View

import com.dalravik.bcut.down.adapter.AdjustAdapter
import com.chad.library.a.a.a
import com.chad.library.a.a.c.d

internal class SampleRateItemClickListener(private val adapter: AdjustAdapter) : d {
    /**
     * This only moves the highlighted choice. The value is applied on confirm.
     */
    override fun c(adapter: a<*, *>, view: View, position: Int) {
        this.adapter.selectIndex(position)
    }
}
