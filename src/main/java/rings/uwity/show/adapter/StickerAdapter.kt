package rings.uwity.show.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalravik.bcut.down.R
import rings.uwity.show.entity.StickerModel

/**
 * The sticker list: each row shows the sticker's small icon.
 */
class StickerAdapter : BaseQuickAdapter<StickerModel, BaseViewHolder>(R.layout.item_sticker, StickerModel.load()) {
    override fun convert(holder: BaseViewHolder, item: StickerModel) {
        holder.setImageResource(R.id.iv_item, item.icon)
    }
}
