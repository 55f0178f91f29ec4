package rings.uwity.show.view.stickers;

import android.graphics.BitmapFactory;

/**
 * Places a sticker picture (a drawable resource) on a sticker layer.
 */
public final class StickerUtils {
    public static void addSticker(StickerView view, int resId) {
        view.addSticker(BitmapFactory.decodeResource(view.getResources(), resId));
    }
}
