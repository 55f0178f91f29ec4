/*
 * Starts ImagePreviewActivity for one image; the library can also page through an image list,
 * which this stub lacks.
 */
package cc.shinichi.library;

import android.content.Context;
import android.content.Intent;

import cc.shinichi.library.view.ImagePreviewActivity;

/**
 * Replacement for BigImageViewPager's ImagePreview (not served): opens one image full screen.
 */
public final class ImagePreview {
    private static final ImagePreview INSTANCE = new ImagePreview();
    private Context context;
    private String image;
    private boolean showCloseButton;
    private boolean enableClickClose;

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public ImagePreview setContext(Context context) {
        this.context = context;
        return this;
    }

    public ImagePreview setImage(String image) {
        this.image = image;
        return this;
    }

    public ImagePreview setShowCloseButton(boolean show) {
        showCloseButton = show;
        return this;
    }

    public ImagePreview setEnableClickClose(boolean enable) {
        enableClickClose = enable;
        return this;
    }

    public void start() {
        Intent intent = new Intent(context, ImagePreviewActivity.class)
                .putExtra(ImagePreviewActivity.EXTRA_IMAGE, image)
                .putExtra(ImagePreviewActivity.EXTRA_CLOSE_BUTTON, showCloseButton)
                .putExtra(ImagePreviewActivity.EXTRA_CLICK_CLOSE, enableClickClose);
        context.startActivity(intent);
    }
}
