/*
 * Shows menu items whose data are drawable ids and draws an unread badge only on the
 * online-service item. setUnreadCount stores the count and refreshes just that row.
 */
package rings.uwity.show.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.dalravik.bcut.down.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class MineMenuAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    private int count = 0;

    public MineMenuAdapter(List<Integer> data) {
        super(R.layout.login_item_mine, data);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.iv_item, item);
        TextView view = helper.getView(R.id.tv_item);
        if (item == R.mipmap.icon_set_online_server) {
            if (count > 0) {
                view.setVisibility(View.VISIBLE);
                // Counts above 99 are capped, so 150 shows "99+" and 42 shows "42". A count of 0
                // or below hides the badge.
                view.setText(count > 99 ? "99+" : count + "");
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setUnreadCount(int count) {
        // An unchanged count skips the refresh.
        if (this.count == count) {
            return;
        }
        this.count = count;
        // 刷新数量
        final int pos = getItemPosition(R.mipmap.icon_set_online_server);
        notifyItemChanged(pos);
    }
}
