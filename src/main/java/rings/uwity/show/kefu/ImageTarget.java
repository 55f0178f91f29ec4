/*
 * Glide target that hands a decoded bitmap both to an ImageView and to the chat SDK's listener,
 * and forwards start and failure events to the listener alone; a null view or a null listener is
 * skipped.
 */
package rings.uwity.show.kefu;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.moor.imkf.listener.IMoorImageLoaderListener;

class ImageTarget extends CustomTarget<Bitmap> {
    final ImageView view;
    final IMoorImageLoaderListener listener;

    ImageTarget(ImageView imageView, IMoorImageLoaderListener listener) {
        view = imageView;
        this.listener = listener;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        if (view != null) {
            // Posting through BitmapPoster defers setImageBitmap to the view's UI thread queue, so
            // the listener may receive the bitmap before the view shows it.
            view.post(new BitmapPoster(this, bitmap));
        }
        if (listener != null) {
            listener.onLoadComplete(bitmap);
        }
    }

    @Override
    public void onLoadCleared(Drawable drawable) {

    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        if (listener != null) {
            listener.onLoadFailed(drawable);
        }
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        if (listener != null) {
            listener.onLoadStarted(drawable);
        }
    }
}
