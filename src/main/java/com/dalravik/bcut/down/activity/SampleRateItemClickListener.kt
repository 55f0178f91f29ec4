/*
 * Moves the sample-rate dialog's selection to the tapped row. It acts on the constructor's
 * adapter, not the callback's, and the dialog's confirm button stores the result.
 */
package com.dalravik.bcut.down.activity

import android.view.View

import com.dalravik.bcut.down.adapter.SelectableTextAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

internal class SampleRateItemClickListener(private val adapter: SelectableTextAdapter) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        this.adapter.selectIndex(position)
    }
}
