package com.dalravik.bcut.down.adapter;

import android.widget.ImageView;

import com.dalravik.bcut.down.R;
import com.bumptech.glide.Glide;
import com.chad.library.a.a.a;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class ImageTabAdapter extends a<String, BaseViewHolder> {
    public ImageTabAdapter() {
        super(R.layout.item_tab2);
    }

    @Override
    protected void h(BaseViewHolder holder, String data) {
        // Glide's into() replaces any earlier request on this ImageView, so a recycled tab shows
        // only its own image.
        Glide.with(o()).load(data).Q(R.mipmap.ic_launcher).into((ImageView) holder.findView(R.id.img));
    }
}
