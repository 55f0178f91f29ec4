/*
 * Shows a list of wallpaper previews from URL strings using Glide. For a ".mp4" URL it first loads
 * a small GIF made by replacing ".mp4" with "_small.gif". If that load fails, it posts a second
 * load of a ".jpg" still into the same image view. The play icon appears only for ".mp4" URLs, and
 * only while videoIconVisible is set.
 */
package rings.uwity.show.adapter;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.dalravik.bcut.down.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

public class WallpaperAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * Read only in convert, so a change affects rows bound afterwards unless the caller refreshes
     * the list.
     */
    private boolean videoIconVisible; //是否显示视频播放按钮

    public WallpaperAdapter() {
        super(R.layout.item_wallpaper);
    }

    @Override
    protected void convert(BaseViewHolder helper, final String url) {
        helper.setVisible(R.id.img_icon, url.endsWith(".mp4") && videoIconVisible);
        final QMUIRadiusImageView2 imageView = helper.getView(R.id.qiv2_item);
        // For example "a/b.mp4" is first loaded as "a/b_small.gif" and on failure as "a/b.jpg"; a
        // URL without ".mp4" passes through both replace calls unchanged.
        Glide.with(getContext())
                .load(url.replace(".mp4", "_small.gif"))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The fallback load is posted to the image view rather than started inside
                        // the failure callback, so it runs on a later main-thread turn after Glide
                        // has finished with the failed request.
                        imageView.post(() -> {
                            loadStaticPreview(url, imageView);
                        });
                        // Returning false leaves the failure unconsumed, so Glide still carries
                        // out its normal failure handling on the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    private void loadStaticPreview(String url, QMUIRadiusImageView2 imageView) {
                        //gif加载失败时改为加载静态jpg预览图
                        Glide.with(getContext())
                                .load(url.replace(".mp4", ".jpg"))
                                .into(imageView);
                    }
                })
                .into(imageView);
    }

    /**
     * Rows that are already bound are not redrawn by this setter.
     */
    public void setVideoIconVisible(boolean videoIconVisible) {
        this.videoIconVisible = videoIconVisible;
    }
}
