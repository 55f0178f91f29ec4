package rings.uwity.show.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import rings.uwity.show.util.CoverFrameBlock;
import rings.uwity.show.util.VideoInfoBlock;

/**
 * The trim bar of a video: two handles over the video's length choose the kept range, read back in
 * milliseconds as leftSlideSecond and rightSlideSecond; each move is reported to the section
 * listener. Behind them lie the video's frames, one a second.
 */
public class VideoCropSeekBar extends View {
    public interface OnSectionChangeListener {
        void onSectionChange(long left, long right);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Uri videoUri;
    private long maxInterval;
    private long leftSlideSecond;
    private long rightSlideSecond;
    private boolean draggingLeft;
    private OnSectionChangeListener listener;
    private final List<Bitmap> frames = new ArrayList<>();

    public VideoCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to the whole length, before a new video is set. */
    public void refreshView() {
        synchronized (frames) {
            frames.clear();
        }
        leftSlideSecond = 0;
        rightSlideSecond = maxInterval;
        invalidate();
    }

    /** Reads the video's frames on a worker thread and draws each as it comes. */
    public void setVideoUri(Uri uri) {
        videoUri = uri;
        new Thread(new VideoInfoBlock(uri.toString(), new CoverFrameBlock(frame -> {
            synchronized (frames) {
                frames.add(frame);
            }
            postInvalidate();
            return Unit.INSTANCE;
        }))::invoke).start();
    }

    /** The video's length in milliseconds: the handles span all of it. */
    public void setCropMaxInterval(long maxInterval) {
        this.maxInterval = maxInterval;
        leftSlideSecond = 0;
        rightSlideSecond = maxInterval;
        invalidate();
    }

    public long getLeftSlideSecond() {
        return leftSlideSecond;
    }

    public long getRightSlideSecond() {
        return rightSlideSecond;
    }

    public void setOnSectionChange(OnSectionChangeListener listener) {
        this.listener = listener;
    }

    private float xOf(long ms) {
        return maxInterval <= 0 ? 0 : getWidth() * (float) ms / maxInterval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        synchronized (frames) {
            for (int i = 0; i < frames.size(); i++) {
                canvas.drawBitmap(frames.get(i), null, new RectF(xOf(i * 1000L), 0, xOf((i + 1) * 1000L), h), null);
            }
        }
        paint.setColor(Color.parseColor("#949494"));
        canvas.drawRect(0, h / 3, getWidth(), h * 2 / 3, paint);
        paint.setColor(Color.parseColor("#4ABAFF"));
        canvas.drawRect(xOf(leftSlideSecond), h / 3, xOf(rightSlideSecond), h * 2 / 3, paint);
        canvas.drawRect(xOf(leftSlideSecond) - 8, 0, xOf(leftSlideSecond) + 8, h, paint);
        canvas.drawRect(xOf(rightSlideSecond) - 8, 0, xOf(rightSlideSecond) + 8, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (maxInterval <= 0 || getWidth() == 0) {
            return false;
        }
        long ms = Math.max(0, Math.min(maxInterval, (long) (event.getX() / getWidth() * maxInterval)));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingLeft = Math.abs(ms - leftSlideSecond) <= Math.abs(ms - rightSlideSecond);
        }
        if (draggingLeft) {
            leftSlideSecond = Math.min(ms, rightSlideSecond);
        } else {
            rightSlideSecond = Math.max(ms, leftSlideSecond);
        }
        invalidate();
        if (listener != null) {
            listener.onSectionChange(leftSlideSecond, rightSlideSecond);
        }
        return true;
    }
}
