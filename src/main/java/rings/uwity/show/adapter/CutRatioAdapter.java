/*
 * Lists the crop ratios from PlayerUtils as icons, tinting the one at selectedPosition blue and
 * all others grey. SingleSelectAdapter.selectPosition refreshes the two rows whose tint changes.
 */
package rings.uwity.show.adapter;

import android.graphics.Color;
import android.widget.ImageView;

import com.dalravik.bcut.down.R;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import rings.uwity.show.entity.CropRatioModel;
import rings.uwity.show.util.PlayerUtils;

public class CutRatioAdapter extends SingleSelectAdapter<CropRatioModel, BaseViewHolder> {
    public CutRatioAdapter() {
        super(R.layout.item_cut_ratio, PlayerUtils.getCropRatios());
    }

    @Override
    protected void convert(BaseViewHolder helper, CropRatioModel item) {
        ImageView imageView = helper.getView(R.id.item_img);
        imageView.setImageResource(item.getIcon());

        // selectedPosition starts at 0 as an int field, so the first ratio is highlighted before
        // any selection is made.
        if (this.getItemPosition(item) == selectedPosition) {
            imageView.setColorFilter(Color.parseColor("#4ABAFF"));
        } else {
            imageView.setColorFilter(Color.parseColor("#949494"));
        }
    }
}
