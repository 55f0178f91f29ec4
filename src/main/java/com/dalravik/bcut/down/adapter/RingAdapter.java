/*
 * Lists ring entries, each row showing the entry's image URL loaded by Glide with the launcher
 * icon as placeholder, its title and its singer.
 */
package com.dalravik.bcut.down.adapter;

import android.widget.ImageView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.entity.RingEntity;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class RingAdapter extends BaseQuickAdapter<RingEntity, BaseViewHolder> {
    public RingAdapter(List<RingEntity> data) {
        super(R.layout.item_home, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, RingEntity item) {
        // Every field is set on each bind so a recycled row never keeps another entry's image or
        // text.
        Glide.with(getContext()).load(item.getImgurl()).placeholder(R.mipmap.ic_launcher).into((ImageView) holder.findView(R.id.img));
        holder.setText(R.id.title, item.getTitle());
        holder.setText(R.id.tv_singer, item.getSinger());
    }
}
