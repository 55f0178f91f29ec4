/*
 * Implements the chat SDK's image loading with Glide, using the application context taken from the
 * SDK at construction. loadImage picks one of three paths. With isCache it only downloads the url
 * on a new thread and passes the resulting File to the listener. For GIFs it loads straight into
 * the view. Otherwise it decodes a bitmap into an ImageTarget, which feeds both the view and the
 * listener. loadVideoImage shows one frame of a video, and clear cancels a view's pending request.
 */
package rings.uwity.show.kefu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.m7.imkfsdk.R;
import com.moor.imkf.lib.utils.MoorDensityUtil;
import com.moor.imkf.listener.IMoorImageLoader;
import com.moor.imkf.listener.IMoorImageLoaderListener;
import com.moor.imkf.utils.YKFUtils;

import java.io.File;
import java.util.concurrent.Future;

public class KefuImageLoader implements IMoorImageLoader {
    private final Context context;

    public KefuImageLoader() {
        context = YKFUtils.getInstance().getApplication();
    }

    @Override
    public void clear(ImageView imageView) {
        Glide.with(context)
                .clear(imageView);
    }

    @Override
    @SuppressLint("CheckResult")
    public void loadImage(boolean isGif, boolean isCache, String url, ImageView imageView, int defaultWidth, int defaultHeight, float radius, Drawable placeHolder, Drawable errorHolder, IMoorImageLoaderListener listener) {
        // With no context the call returns before any listener callback, so callers waiting on the
        // listener get nothing.
        if (context == null) {
            return;
        }
        if (isCache) {//如果只做下载
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // submit followed by future.get blocks until the download finishes, which is
                    // why this runs on its own thread. The listener is then called on that worker
                    // thread, and it is not called at all on failure.
                    Future<File> future = Glide.with(context)
                            .asFile()
                            .load(url)
                            .error(R.drawable.ykfsdk_image_download_fail_icon)
                            .submit();
                    try {
                        File cacheFile = future.get();
                        if (listener != null) {
                            listener.onResourceReady(cacheFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }
        BaseRequestOptions<?> options = new RequestOptions().dontAnimate().fitCenter();
        if (placeHolder != null) {
            options.placeholder(placeHolder);
        } else {
            options.placeholder(R.drawable.ykfsdk_kf_pic_thumb_bg);
        }
        if (errorHolder != null) {
            options.error(errorHolder);
        } else {
            options.error(R.drawable.ykfsdk_image_download_fail_icon);
        }
        // radius is in dp and is converted to pixels; a radius of 0 or below keeps square corners.
        if (radius > 0) {
            options.apply(RequestOptions.bitmapTransform(new RoundedCorners(MoorDensityUtil.dp2px(radius))));
        }
        if (isGif) {
            // The GIF path caches the decoded resource on disk and never reports to the listener.
            options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(context)
                    .asGif()
                    .load(url)
                    .apply(options)
                    .into(imageView);
        } else {
            options.dontAnimate();
            // Size is forced only when both dimensions are known. For example, 200 by 0 skips
            // override, and ImageTarget's default size then loads the image at its original size.
            if (defaultWidth != 0 && defaultHeight != 0) {
                options.override(defaultWidth, defaultHeight);
            }
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(new ImageTarget(imageView, listener));
        }
    }
    @Override
    public void loadVideoImage(String videoUrl, ImageView imageView, int defaultWidth, int defaultHeight, int position, float radius, IMoorImageLoaderListener listener) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ykfsdk_kf_pic_thumb_bg)
                .error(R.drawable.ykfsdk_image_download_fail_icon)
                .fitCenter();
        // Glide reads position as the frame's time offset in microseconds.
        Glide.with(context)
                .load(videoUrl)
                .frame(position)
                .apply(options)
                .into(imageView);
    }
}
