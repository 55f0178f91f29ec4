/*
 * Lists plain strings and paints the row at selectedIndex light grey, leaving others transparent.
 */
package com.dalravik.bcut.down.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.dalravik.bcut.down.R;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 可选中的 TextAdapter
 */
public class SelectableTextAdapter extends BaseSelectAdapter<String, BaseViewHolder> {

    public SelectableTextAdapter(List<String> list) {
        super(R.layout.item_adjust, list);
    }

    @Override
    protected void convert(BaseViewHolder holder, String text) {
        TextView tv_item = holder.getView(R.id.tv_item);
        tv_item.setText(text);
        // Both branches set a color so a recycled row drops an old highlight; with selectedIndex
        // starting at 0, row 0 is grey at first.
        tv_item.setBackgroundColor(getItemPosition(text) == selectedIndex
                ? Color.parseColor("#EFEFEF") : Color.TRANSPARENT);
    }
}
