/*
 * Shows tool cards built from each model's two image resources and reports taps on a row's use
 * button to an OnUseListener by position.
 */
package com.dalravik.bcut.down.adapter;

import android.view.View;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.entity.ToolModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 工具适配器
 */
public class ToolAdapter extends BaseQuickAdapter<ToolModel, BaseViewHolder> {

    private OnUseListener listener;

    public ToolAdapter(List<ToolModel> list) {
        super(R.layout.item_tab3, list);
    }

    private void onUseClicked(ToolModel item, View view) {
        if (listener != null) {
            // The position is looked up when clicked, not captured at bind, so it matches the
            // item's place in the list at that moment; with no listener set the tap does nothing.
            listener.onItemUse(getItemPosition(item));
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, ToolModel item) {
        holder.setImageResource(R.id.img, item.img);
        holder.setImageResource(R.id.icon, item.icon);

        holder.getView(R.id.qib_use).setOnClickListener(v -> onUseClicked(item, v));
    }

    public ToolAdapter setOnUseListener(OnUseListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnUseListener {
        void onItemUse(int position);
    }
}
