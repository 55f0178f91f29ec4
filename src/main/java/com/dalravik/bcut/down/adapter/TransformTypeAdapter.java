/*
 * Picks one output format from a list, by default the one TransformTypes.getFormatTypes provides,
 * drawing the selected row with its own background image.
 */
package com.dalravik.bcut.down.adapter;

import android.widget.TextView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.data.TransformTypes;
import com.dalravik.bcut.down.entity.TransformTypeModel;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 转化格式
 */
public class TransformTypeAdapter extends BaseSelectAdapter<TransformTypeModel, BaseViewHolder> {

    public TransformTypeAdapter() {
        this(TransformTypes.getFormatTypes());
    }

    public TransformTypeAdapter(List<TransformTypeModel> list) {
        super(R.layout.item_transform_type, list);
        // The first format starts selected, so getSelectedItem returns it before any tap.
        selectedIndex = 0;
    }

    @Override
    protected void convert(BaseViewHolder holder, TransformTypeModel model) {
        TextView tv_item = holder.getView(R.id.tv_item);
        tv_item.setText(model.getType());
        // One of two backgrounds is set on each bind so recycled rows never keep a stale look.
        tv_item.setBackgroundResource(getItemPosition(model) == selectedIndex
                ? R.mipmap.ic_transfor_sel : R.mipmap.ic_transform_nor);
    }
}
