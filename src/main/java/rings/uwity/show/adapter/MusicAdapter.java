/*
 * Binds music rows and tracks one chosen row in pos. Tapping the choose icon toggles that
 * selection, refreshes the affected rows and then calls the item listener. The play icon only
 * forwards its item to the play listener. The play icon image follows item.isPlay, so a caller
 * changes that field and refreshes the row to switch it.
 */
package rings.uwity.show.adapter;

import android.annotation.SuppressLint;
import android.view.View;

import com.dalravik.bcut.down.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import rings.uwity.show.entity.DataModel;

@SuppressLint("NotifyDataSetChanged")
public class MusicAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

    /**
     * Index of the chosen row, with -1 meaning none is chosen.
     */
    private int pos = -1;
    private boolean isRefresh = false;

    private MusicItemClickListener itemClickListener;
    private MusicPlayListener playListener;

    public MusicAdapter() {
        super(R.layout.item_home_music);
    }

    @Override
    protected void convert(BaseViewHolder helper, DataModel item) {
        helper.setText(R.id.title, item.title);
        helper.setText(R.id.item_tv_info, item.singer + " | ");
        helper.setText(R.id.item_tv_num, item.playerCount);
        int pos = getItemPosition(item);
        if (this.pos == pos) {
            if (isRefresh) {

                isRefresh = false;
            }
        } else {
            isRefresh = false;
        }
        helper.setImageResource(R.id.iv_play, item.isPlay ? R.mipmap.icon_item_pasue : R.mipmap.icon_item_player);
        // Listeners are set on every bind, so a recycled holder captures the current position and
        // item.
        helper.getView(R.id.iv_choose).setOnClickListener(v -> onItemClick(pos, item, v));
        helper.getView(R.id.iv_play).setOnClickListener(v -> onPlayClick(item, v));
    }

    private void onItemClick(int pos, DataModel item, View v) {
        // Tapping the chosen row again clears the selection and redraws every row. Choosing
        // another row redraws only the old and new rows, so moving from 2 to 5 refreshes rows 2
        // and 5.
        if (this.pos == pos) {
            this.pos = -1;
            notifyDataSetChanged();
        } else {
            int lastPos = this.pos;
            this.pos = pos;
            notifyItemChanged(lastPos);
            notifyItemChanged(this.pos);
        }
        // The listener gets the tapped position even when the tap cleared the selection.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(pos, item);
        }
    }

    private void onPlayClick(DataModel item, View v) {
        if (playListener != null) {
            playListener.onPlayClick(item);
        }
    }

    /**
     * Returns the adapter so the setters can be chained.
     */
    public MusicAdapter setOnItemClickListener(MusicItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public MusicAdapter setOnPlayClickListener(MusicPlayListener playListener) {
        this.playListener = playListener;
        return this;
    }

    public interface MusicItemClickListener {
        void onItemClick(int position, DataModel item);
    }

    public interface MusicPlayListener {
        void onPlayClick(DataModel item);
    }
}
