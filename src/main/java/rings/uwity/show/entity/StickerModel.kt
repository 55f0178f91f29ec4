package rings.uwity.show.entity

import com.dalravik.bcut.down.R

/**
 * One sticker: the small icon the list shows and the picture placed on the wallpaper.
 */
class StickerModel(val icon: Int, val iconBig: Int) {
    companion object {
        @JvmStatic
        fun load(): MutableList<StickerModel> = mutableListOf(
            StickerModel(R.mipmap.sticker1, R.mipmap.sticker1),
            StickerModel(R.mipmap.sticker2, R.mipmap.sticker2),
            StickerModel(R.mipmap.sticker3, R.mipmap.sticker3)
        )
    }
}
