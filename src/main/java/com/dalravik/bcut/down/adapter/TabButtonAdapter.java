/*
 * Row of text buttons where the one at selectedIndex is marked selected, starting with the first.
 */
package com.dalravik.bcut.down.adapter;

import com.dalravik.bcut.down.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class TabButtonAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private int selectedIndex = 0;

    public TabButtonAdapter(List<String> list) {
        super(R.layout.item_tab2_botton, list);
    }

    @Override
    protected void convert(BaseViewHolder holder, String text) {
        holder.setText(R.id.button, text);
        holder.getView(R.id.button).setSelected(selectedIndex == getItemPosition(text));
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Every row is rebound since the previous selection's position is not kept; an index
        // outside the list leaves no button selected.
        notifyDataSetChanged();
    }
}
