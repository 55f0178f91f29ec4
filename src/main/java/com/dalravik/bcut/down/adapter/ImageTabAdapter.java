/*
 * Shows each string as an image URL loaded by Glide into the row's img view, with the launcher
 * icon as placeholder until it arrives.
 */
package com.dalravik.bcut.down.adapter;

import android.widget.ImageView;

import com.dalravik.bcut.down.R;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class ImageTabAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public ImageTabAdapter() {
        super(R.layout.item_tab2);
    }

    @Override
    protected void convert(BaseViewHolder holder, String data) {
        Glide.with(getContext()).load(data).placeholder(R.mipmap.ic_launcher).into((ImageView) holder.findView(R.id.img));
    }
}
