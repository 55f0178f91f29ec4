/*
 * Grid of media for picking, where tapping a row toggles it in a selection list capped at
 * maxCount. Each bind reads that list to set the row's checkbox, so every change to it is followed
 * by notifyItemChanged on the affected rows. With maxCount 1 a new tap replaces the old pick;
 * otherwise a full list rejects the tap and tells the OnSelectLimitListener.
 */
package com.dalravik.bcut.down.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.entity.MediaModel;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> implements OnItemClickListener {

    /**
     * Membership is tested with contains and remove, so it follows MediaModel's equals.
     */
    private final ArrayList<MediaModel> selectedItems = new ArrayList<>();
    private final int maxCount;
    private OnSelectLimitListener listener;

    public MediaPickerAdapter(List<MediaModel> data, int maxCount) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCount = maxCount;
    }

    public MediaPickerAdapter(List<MediaModel> data, int maxCount, ArrayList<MediaModel> alreadyItems) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCount = maxCount;
        this.selectedItems.clear();
        // Items picked earlier are copied in so their checkboxes show as ticked on first bind.
        this.selectedItems.addAll(alreadyItems);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 imageView = helper.getView(R.id.qiv2_item);
        // Flag 1 draws a fixed audio icon instead of loading the path with Glide.
        if (item.getFlag() == 1) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.icon_audio);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(item.getPath()).into(imageView);
        }

        CheckBox checkBox = helper.getView(R.id.cb_item);
        checkBox.clearFocus();
        checkBox.setChecked(selectedItems.contains(item));

        TextView textView = helper.getView(R.id.tv_item);
        // Duration text is hidden for flag 0 and shown for any other flag.
        if (item.getFlag() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.getDuration());
        }
    }

    public ArrayList<MediaModel> getSelectedItems() {
        // Returns the live list, so changes made through it alter what convert shows on the next
        // bind.
        return selectedItems;
    }

    public void setOnSelectLimitListener(OnSelectLimitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        MediaModel model = getItem(position);
        if (selectedItems.contains(model)) {
            selectedItems.remove(model);
        } else {
            // Single-pick mode: the earlier pick's row is redrawn unticked before the new one is
            // added.
            if (maxCount == 1 && selectedItems.size() == maxCount) {
                int position2 = getItemPosition(selectedItems.get(0));
                selectedItems.clear();
                notifyItemChanged(position2);
            } else if (selectedItems.size() == maxCount) {
                // E.g. maxCount 3 with three picked: a fourth tap calls onLimitReached and returns
                // before any row is redrawn.
                if (listener != null) {
                    listener.onLimitReached();
                }
                return;
            }

            selectedItems.add(model);
        }
        notifyItemChanged(position);
    }

    public interface OnSelectLimitListener {
        void onLimitReached();
    }
}
