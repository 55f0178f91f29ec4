/*
 * Pages through media paths: a path ending in .mp4 plays in a CustomVideoView under a cover image,
 * and any other path is loaded as an image with Glide. instantiateItem reuses pages from
 * recycledViews and binds each through a VideoPageHolder stored as the view's tag. playPage and
 * playCurrentVideo walk the pages currently attached to the container and use those tags to start
 * the page at currentPosition and pause the others. A video starts itself when prepared only if
 * its page is current, and preparedPositions records those positions.
 */
package rings.uwity.show.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.dalravik.bcut.down.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rings.uwity.show.view.CustomVideoView;

public class VideoPagerAdapter extends PagerAdapter {

    private final List<String> paths;
    /**
     * Index of the page that should play; each holder compares its own position with it.
     */
    private int currentPosition;
    /**
     * Taken from the first instantiateItem call. playCurrentVideo and playPage read its children,
     * so they need at least one page to have been created.
     */
    private ViewGroup container;

    /**
     * Views detached by destroyItem, reused before any new page is inflated.
     */
    private final List<View> recycledViews = new ArrayList<>();
    /**
     * Positions whose video was prepared while current; only the presence of a key is checked.
     */
    private final Map<Integer, Boolean> preparedPositions = new HashMap<>();

    public VideoPagerAdapter(List<String> paths, int currentPosition) {
        this.paths = paths;
        this.currentPosition = currentPosition;
    }

    /**
     * Starts the current video if it was prepared before. Otherwise it shows the cover and spinner
     * while onPrepared is awaited.
     */
    public void playCurrentVideo() {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child carries a VideoPageHolder tag, set by the holder's constructor.
            VideoPagerAdapter.VideoPageHolder tag = (VideoPagerAdapter.VideoPageHolder) container.getChildAt(i).getTag();
            if (tag.position == currentPosition) {
                String path = paths.get(currentPosition);
                if (path.endsWith(".mp4")) {
                    if (!preparedPositions.containsKey(currentPosition)) {
                        tag.imageView.setVisibility(View.VISIBLE);
                        tag.playButton.setVisibility(View.GONE);
                        tag.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        tag.videoView.start();
                    }
                }
            }
        }
    }

    public void playPage(int p) {
        // Selecting the page that is already current returns early, so it does not reach start
        // again.
        if (p == currentPosition) {
            return;
        }
        currentPosition = p;
        for (int i = 0; i < container.getChildCount(); i++) {
            VideoPageHolder tag = (VideoPageHolder) container.getChildAt(i).getTag();
            String path = paths.get(tag.position);
            // The current video page hides its cover and play button and starts, while other video
            // pages pause and show the play button. Image pages are left as they are.
            if (tag.position == currentPosition) {
                if (path.endsWith(".mp4")) {
                    tag.playButton.setVisibility(View.GONE);
                    tag.imageView.setVisibility(View.GONE);
                    tag.videoView.start();
                }
            } else {
                if (path.endsWith(".mp4")) {
                    tag.playButton.setVisibility(View.VISIBLE);
                    tag.videoView.pause();
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Detached pages go to recycledViews rather than being dropped.
        recycledViews.add(view);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (this.container == null) {
            this.container = container;
        }
        Context context = this.container.getContext();
        View itemView = null;
        if (recycledViews.size() > 0) {
            // The oldest recycled page is taken first.
            itemView = recycledViews.get(0);
            recycledViews.remove(0);
        }
        VideoPageHolder pageHolder;
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_show, container, false);
            pageHolder = new VideoPageHolder(context, itemView);
        } else {
            // A recycled view already holds its holder as its tag.
            pageHolder = (VideoPageHolder) itemView.getTag();
        }

        // The position is set before loading because onPrepared compares it with currentPosition.
        pageHolder.position = position;
        String path = paths.get(position);
        if (path.endsWith(".mp4")) {
            pageHolder.loadVideo(path);
        } else {
            pageHolder.loadImage(path);
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged instead of
        // keeping the existing ones.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    class VideoPageHolder {
        Context context;
        CustomVideoView videoView;
        ImageView playButton;
        ImageView imageView;
        ProgressBar progressBar;
        int position;

        public VideoPageHolder(Context context, View itemView) {
            this.context = context;
            videoView = itemView.findViewById(R.id.video_view);
            playButton = itemView.findViewById(R.id.video_view_play);
            imageView = itemView.findViewById(R.id.image_view);
            progressBar = itemView.findViewById(R.id.progress_bar);
            itemView.setTag(this);
        }

        /**
         * Hides the video view and keeps the spinner until Glide reports success or failure.
         * Returning false lets Glide still put the drawable into imageView.
         */
        private void loadImage(String path) {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(path)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, "加载图片失败！", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    })
                    .into(imageView);
        }

        private void loadVideo(String path) {
            videoView.setVisibility(View.VISIBLE);
            // The cover stays visible over the video until onPrepared or playPage hides it for the
            // current page.
            imageView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The cover is expected beside the video under the same name, so a/b.mp4 gives
            // a/b.jpg. replace swaps every ".mp4" in the path.
            String coverPath = path.replace(".mp4", ".jpg");
            Glide.with(context)
                    .load(coverPath)
                    .into(imageView);

            // 视频播放
            videoView.setVideoPath(path);
            videoView.setOnPreparedListener(mp -> onPrepared(mp));
            videoView.setOnCompletionListener(mp -> onCompletion(mp));
            videoView.setOnClickListener(v -> onVideoClick(v));
        }

        private void onVideoClick(View v) {
            // A tap toggles between playing and paused, and the play button is shown only while
            // paused.
            if (videoView.isPlaying()) {
                playButton.setVisibility(View.VISIBLE);
                videoView.pause();
            } else {
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        }

        private void onPrepared(MediaPlayer mp) {
            // On a page that is not current, only the spinner is hidden; the video stays unstarted
            // and the cover stays up until playPage starts it.
            progressBar.setVisibility(View.GONE);
            if (currentPosition == position) {
                imageView.setVisibility(View.GONE);
                videoView.start();
                preparedPositions.put(position, true);
            }
        }

        private void onCompletion(MediaPlayer mp) {
            // 视频结束后重新播放
            videoView.seekTo(0);
            videoView.start();
        }

    }
}
