package com.moor.imkf.listener;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Part of the 7moor stand-in: the image loader the app hands to the SDK. */
public interface IMoorImageLoader {
    void clear(ImageView imageView);

    void loadImage(boolean isGif, boolean isCache, String url, ImageView imageView, int defaultWidth, int defaultHeight,
                   float radius, Drawable placeHolder, Drawable errorHolder, IMoorImageLoaderListener listener);

    void loadVideoImage(String videoUrl, ImageView imageView, int defaultWidth, int defaultHeight, int position,
                        float radius, IMoorImageLoaderListener listener);
}
