/*
 * Binds each filter type to its thumbnail and shows the iv_bg highlight only on the selected row.
 * selectedPosition starts at 0, so the first filter is highlighted before any tap.
 */
package rings.uwity.show.activity

import com.dalravik.bcut.down.R
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zero.magicshow.common.utils.FilterTypeHelper
import com.zero.magicshow.core.filter.utils.MagicFilterType
import rings.uwity.show.adapter.SingleSelectAdapter

/**
 * desc: 滤镜
 */
class FilterAdapter : SingleSelectAdapter<MagicFilterType, BaseViewHolder>(R.layout.item_filter) {
    init {
        selectedPosition = 0
    }

    override fun convert(holder: BaseViewHolder, item: MagicFilterType) {
        val position = getItemPosition(item)
        holder.setImageResource(R.id.iv_item, FilterTypeHelper.FilterType2Thumb(item))
        holder.setVisible(R.id.iv_bg, selectedPosition == position)
    }
}
