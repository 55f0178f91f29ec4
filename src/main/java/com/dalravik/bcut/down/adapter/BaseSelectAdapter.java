/*
 * Keeps one selected position for a quick adapter: selectIndex moves it and redraws the old and
 * new rows, subclasses compare it with each row's position in convert, and getSelectedItem turns
 * it back into an item.
 */
package com.dalravik.bcut.down.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 可选中的 Adapter
 */
public abstract class BaseSelectAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {

    /**
     * Starts at 0 by default, so the first row counts as selected until selectIndex runs.
     */
    protected int selectedIndex;

    public BaseSelectAdapter(int layoutResId, List<T> list) {
        super(layoutResId, list);
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 获取选中项
     */
    public T getSelectedItem() {
        return selectedIndex < 0 || selectedIndex >= getItemCount()
                ? null : getItem(selectedIndex);
    }


    /**
     * 选择某个条目
     */
    public boolean selectIndex(int index) {
        if (selectedIndex == index) {
            return false;
        }

        if (index > getItemCount() - 1) {
            return false;
        }

        int oidIndex = selectedIndex;
        selectedIndex = index;

        //刷新被选中和需要被选中
        notifyItemChanged(oidIndex);
        notifyItemChanged(selectedIndex);
        return true;
    }
}
