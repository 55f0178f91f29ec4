/*
 * Binds image URLs into a grid, loading each with Glide behind the launcher icon and giving rows
 * alternating heights.
 */
package com.dalravik.bcut.down.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalravik.bcut.down.R;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import lib.common.app.util.DensityUtil;

public class ImageGridAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public ImageGridAdapter() {
        super(R.layout.item_tab2_two);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        Glide.with(getContext()).load(item).placeholder(R.mipmap.ic_launcher).into((ImageView) holder.findView(R.id.img));

        ImageView iv = holder.findView(R.id.img);
        // The height is set on every bind, since a recycled view keeps the params of the row it
        // showed before; e.g. position 3 gets 240dp converted to pixels.
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        // even positions are short, odd positions tall
        params.height = DensityUtil.dp2px(getContext(), getItemPosition(item) % 2 == 0 ? 120 : 240);
        iv.setLayoutParams(params);
    }
}
