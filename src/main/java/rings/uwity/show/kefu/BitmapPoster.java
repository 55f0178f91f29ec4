/*
 * Sets one bitmap on the target's ImageView; ImageTarget posts it so this runs on the view's UI
 * thread.
 */
package rings.uwity.show.kefu;

import android.graphics.Bitmap;

class BitmapPoster implements Runnable {
    final ImageTarget target;
    final Bitmap bitmap;

    BitmapPoster(ImageTarget imageTarget, Bitmap bitmap) {
        target = imageTarget;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        target.view.setImageBitmap(bitmap);
    }
}
