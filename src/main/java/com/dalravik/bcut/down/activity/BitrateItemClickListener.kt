package com.dalravik.bcut.down.activity

import android.view.View

import com.dalravik.bcut.down.adapter.AdjustAdapter
import com.chad.library.a.a.a
import com.chad.library.a.a.c.d

internal class BitrateItemClickListener(private val adapter: AdjustAdapter) : d {
    /**
     * The parameter shadows the property, so this.adapter is the dialog's adapter.
     */
    override fun c(adapter: a<*, *>, view: View, position: Int) {
        this.adapter.selectIndex(position)
    }
}
