package com.dalravik.bcut.down.adapter;

import android.widget.ImageView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.entity.RingEntity;
import com.bumptech.glide.Glide;
import com.chad.library.a.a.a;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class RingAdapter extends a<RingEntity, BaseViewHolder> {
    public RingAdapter(List<RingEntity> data) {
        super(R.layout.item_home, data);
    }

    @Override
    protected void h(BaseViewHolder holder, RingEntity item) {
        // Glide's into() replaces any earlier request on the same ImageView, so a recycled row
        // doesn't show the previous entity's image.
        Glide.with(o()).load(item.getImgurl()).Q(R.mipmap.ic_launcher).into((ImageView) holder.findView(R.id.img));
        holder.setText(R.id.title, item.getTitle());
        holder.setText(R.id.tv_singer, item.getSinger());
    }
}
