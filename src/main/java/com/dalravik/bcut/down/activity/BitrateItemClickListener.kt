/*
 * Moves the bitrate dialog's selection to the tapped row. It uses the adapter given to the
 * constructor, not the one passed in, and confirm reads the selection later.
 */
package com.dalravik.bcut.down.activity

import android.view.View

import com.dalravik.bcut.down.adapter.SelectableTextAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

internal class BitrateItemClickListener(private val adapter: SelectableTextAdapter) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        this.adapter.selectIndex(position)
    }
}
