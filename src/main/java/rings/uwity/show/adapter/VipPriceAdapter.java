/*
 * Binds each VIP goods item into one row of a single-select price list, showing an optional
 * discount label, the name, the price and a struck-through original price. The row whose position
 * equals the inherited selectedPosition is marked selected, and selection starts at the first
 * item; how a tap changes selectedPosition is decided by SingleSelectAdapter.
 */
package rings.uwity.show.adapter;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalravik.bcut.down.R;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import rings.uwity.show.loginAndVip.model.VipGoodsModel;

public class VipPriceAdapter extends SingleSelectAdapter<VipGoodsModel, BaseViewHolder> {
    public VipPriceAdapter() {
        super(R.layout.item_price_vip_center);
        //默认选中
        selectedPosition = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, VipGoodsModel map) {
        helper.setVisible(R.id.tvDiscountDesc, !TextUtils.isEmpty(map.getPaperWork()));
        helper.setText(R.id.tvDiscountDesc, map.getPaperWork());
        helper.setText(R.id.tvVipName, map.getAccName());
        helper.setText(R.id.tvVipPrice, map.getProductPrice());

        // An empty original price clears the text, so a recycled row never keeps the previous
        // item's value; a non-empty one such as "30" is shown as "¥30".
        if (!TextUtils.isEmpty(map.getProductOriginalPrice())) {
            helper.setText(R.id.tvOriginalPrice, "¥" + map.getProductOriginalPrice());
            ((TextView) (helper.getView(R.id.tvOriginalPrice))).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            helper.setText(R.id.tvOriginalPrice, "");
        }

        // The item's current position is compared with selectedPosition, so the container and the
        // three price views always get the same selected state together.
        boolean isSelected = selectedPosition == getItemPosition(map);
        helper.getView(R.id.vipLayout).setSelected(isSelected);
        helper.getView(R.id.tvVipName).setSelected(isSelected);
        helper.getView(R.id.tvVipPriceUnit).setSelected(isSelected);
        helper.getView(R.id.tvVipPrice).setSelected(isSelected);
    }
}
