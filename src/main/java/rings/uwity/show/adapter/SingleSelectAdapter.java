/*
 * Adds a single selected index to a quick adapter. Subclasses read selectedPosition when binding,
 * and selectPosition keeps the two affected rows redrawn.
 */
package rings.uwity.show.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class SingleSelectAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {
    protected int selectedPosition;

    public SingleSelectAdapter(int layoutResId) {
        super(layoutResId);
    }

    /**
     * Returns false without changes when the position is already selected or lies beyond the last
     * item, as position 5 does with 5 items. Otherwise the old and new rows are both refreshed and
     * it returns true.
     */
    public boolean selectPosition(int position) {
        if (selectedPosition == position) {
            return false;
        }
        if (position > getItemCount() - 1) {
            return false;
        }
        int lastPosition = this.selectedPosition;
        this.selectedPosition = position;
        notifyItemChanged(lastPosition);
        notifyItemChanged(this.selectedPosition);
        return true;
    }

    public SingleSelectAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
