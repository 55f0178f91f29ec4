/*
 * Lets the user pick a time range on a music strip by dragging two handles. init inflates the
 * layout and wires the touch listeners. refreshView must run after layout to record the handles'
 * resting x positions as drag limits, since both limits stay 0 before it. Each drag moves a handle
 * and resizes the shaded view beside it. Once setListener has supplied a positive duration, each
 * drag also turns the handle's x into a time and reports both times. refreshTimeLine places a
 * playback marker, and later setListener calls reset the range.
 */
package rings.uwity.show.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalravik.bcut.down.R;

public class CropView extends FrameLayout {

    private static final String TAG = CropView.class.getSimpleName();

    /**
     * Receives the selected start and end times after each move of either handle, in the units of
     * the duration given to setListener.
     */
    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    private ImageView mCropMusic;

    private LinearLayout mCropLeft;

    private LinearLayout mCropRight;

    /**
     * Shaded view over the strip left of the left handle; its width follows that handle's x.
     */
    private View mMusicLeft;

    /**
     * Shaded view from the right handle to the end of the music image.
     */
    private View mMusicRight;

    private Listener mListener;

    private ImageView timeLine;
    private ImageView leftLine;
    private ImageView leftArr;
    private ImageView rightLine;
    private ImageView rightArr;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_crop, this);
        mCropMusic = (ImageView) findViewById(R.id.iv_crop_music);
        mCropLeft = (LinearLayout) findViewById(R.id.ll_crop_left);
        mCropRight = (LinearLayout) findViewById(R.id.ll_crop_right);
        mMusicLeft = findViewById(R.id.v_music_left);
        mMusicRight = findViewById(R.id.v_music_right);
        timeLine = (ImageView) findViewById(R.id.iv_crop_time_line);
        leftArr = (ImageView) findViewById(R.id.img_left_arr);
        leftLine = (ImageView) findViewById(R.id.img_left_line);
        rightArr = (ImageView) findViewById(R.id.img_right_arr);
        rightLine = (ImageView) findViewById(R.id.img_right_line);
        initEvent();
    }

    /**
     * -1 means setListener has not run yet; the first call stores the listener, and later calls
     * reset the range instead.
     */
    private int mDuration = -1;
    /**
     * Touch x inside each handle at ACTION_DOWN, used as the reference for move offsets.
     */
    private float mLastLeftX;
    private float mLastRightX;
    private int mStartTime;
    private int mEndTime;

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        mCropLeft.setOnTouchListener((v, event) -> {
            float x = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastLeftX = x;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // event.getX() is relative to the handle, which moves with the finger, so this
                // difference is the step since the previous move.
                float offsetX = x - mLastLeftX;
                // Clamped between the leftmost resting position and just before the right handle,
                // so the handles never overlap.
                if (mCropLeft.getX() + offsetX < mLeftCutX) {
                    mCropLeft.setX(mLeftCutX);
                } else {
                    mCropLeft.setX(Math.min(mCropLeft.getX() + offsetX, mCropRight.getX() - mCropLeft.getWidth()));
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMusicLeft.getLayoutParams();
                params.width = (int) (mCropLeft.getX());
                mMusicLeft.setLayoutParams(params);
                if (mListener != null && mDuration > 0) {
                    // Start is x as a fraction of the right limit, times the duration: x 300,
                    // mRightCutX 900 and duration 60000 give 20000.
                    mStartTime = mCropLeft.getX() == 0 ? 0 : (int) (mCropLeft.getX() / mRightCutX * mDuration);
                    mListener.onUpdateTime(mStartTime, mEndTime);
                }
            }
            return true;
        });
        mCropRight.setOnTouchListener((v, event) -> {
            float x = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastRightX = x;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float offsetX = x - mLastRightX;
                if (mCropRight.getX() + offsetX > mRightCutX) {
                    mCropRight.setX(mRightCutX);
                } else {
                    // Kept at or right of the left handle's right edge, mirroring the left clamp.
                    mCropRight.setX(Math.max(mCropRight.getX() + offsetX, mCropLeft.getX() + mCropLeft.getWidth()));
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMusicRight.getLayoutParams();
                params.width = (int) (mCropMusic.getWidth() - mCropRight.getX());
                mMusicRight.setLayoutParams(params);
                if (mListener != null && mDuration > 0) {
                    // End is the duration minus the proportional gap to the right limit:
                    // mRightCutX 900, x 600 and duration 60000 give 60000 - 300/900*60000 = 40000.
                    // At the limit it is exactly the duration.
                    mEndTime = mCropRight.getX() == mRightCutX ? mDuration : (int) (mDuration -
                            (mRightCutX - mCropRight.getX()) / mRightCutX * mDuration);
                    mListener.onUpdateTime(mStartTime, mEndTime);
                }
            }
            return true;
        });
    }

    public void setListener(int duration, Listener listener) {
        // Only the first call stores the listener; later calls ignore the listener argument and
        // reset both handles for the new duration.
        if (mDuration == -1) {
            mDuration = duration;
            mEndTime = duration;
            mListener = listener;
        } else {
            setDuration(duration);
        }
    }

    /**
     * Moves both handles back to the full range and clears both shaded areas. The range becomes
     * the whole duration.
     */
    private void setDuration(int duration) {
        mDuration = duration;
        mStartTime = 0;
        mEndTime = duration;
        mLastLeftX = 0;
        mLastRightX = 0;
        ViewGroup.LayoutParams params = mMusicLeft.getLayoutParams();
        params.width = 0;
        mMusicLeft.setLayoutParams(params);
        params = mMusicRight.getLayoutParams();
        params.width = 0;
        mMusicRight.setLayoutParams(params);
        // Uses the limits recorded by refreshView, so both handles land at 0 if it has not run.
        mCropLeft.setX(mLeftCutX);
        mCropRight.setX(mRightCutX);
    }

    public void changeImg2() {
        mCropMusic.setImageResource(R.mipmap.ic_crop_music2);
    }

    /**
     * Applies one fixed colour to the music image and to both handles' arrows and lines.
     */
    public void changeTintColor() {
        int color = Color.parseColor("#FA6400");
        mCropMusic.setColorFilter(color);
        leftArr.setColorFilter(color);
        leftLine.setColorFilter(color);
        rightArr.setColorFilter(color);
        rightLine.setColorFilter(color);
    }

    /**
     * Hides both handles and shaded areas, leaving the music image and the time line marker.
     */
    public void noCropView() {
        mCropRight.setVisibility(INVISIBLE);
        mCropLeft.setVisibility(INVISIBLE);
        mMusicLeft.setVisibility(INVISIBLE);
        mMusicRight.setVisibility(INVISIBLE);
        timeLine.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is the whole space, which holds the music image and the handles at both its ends;
        // height follows the handle.
        setMeasuredDimension(getMeasuredWidth(), mCropLeft.getMeasuredHeight());
    }

    /**
     * Leftmost and rightmost x the handles may take. Both stay 0 until refreshView records them,
     * and mRightCutX is also the divisor in the time conversion.
     */
    private float mLeftCutX;
    private float mRightCutX;

    public void refreshTimeLine(float progress) {
        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeLine.getLayoutParams();
        // progress is a fraction of the music image width, shifted by half a handle and back by
        // the marker width: width 800, progress 0.5, handle 40 and marker 4 give 400 + 20 - 4 =
        // 416.
        timeParams.leftMargin = (int) (mCropMusic.getWidth() * progress) + mCropLeft.getWidth() / 2 - timeLine.getWidth();
        timeLine.setLayoutParams(timeParams);
    }

    public void refreshView() {
        // Margins of half the handle width on both sides line up the image, shaded views and
        // marker with the handle centres. Widths are 0 before layout, so this must run after the
        // view is laid out.
        int margin = mCropLeft.getWidth() / 2;
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mCropMusic.getLayoutParams();
        layoutParam.setMarginStart(margin);
        layoutParam.setMarginEnd(margin);
        mCropMusic.setLayoutParams(layoutParam);
        layoutParam = (RelativeLayout.LayoutParams) mMusicLeft.getLayoutParams();
        layoutParam.height = mCropMusic.getHeight();
        layoutParam.setMarginStart(margin);
        layoutParam.setMarginEnd(margin);
        mMusicLeft.setLayoutParams(layoutParam);
        layoutParam = (RelativeLayout.LayoutParams) mMusicRight.getLayoutParams();
        layoutParam.height = mCropMusic.getHeight();
        layoutParam.setMarginStart(margin);
        layoutParam.setMarginEnd(margin);
        mMusicRight.setLayoutParams(layoutParam);
        layoutParam = (RelativeLayout.LayoutParams) timeLine.getLayoutParams();
        layoutParam.setMarginEnd(margin);
        layoutParam.setMarginStart(margin);
        timeLine.setLayoutParams(layoutParam);
        // The handles' current positions become the drag limits, so this must run while the
        // handles rest at the two ends.
        mLeftCutX = mCropLeft.getX();
        mRightCutX = mCropRight.getX();
        Log.i(TAG, "mLeftCutX=" + mLeftCutX + ", mRightCutX=" + mRightCutX);
    }

    public void setCropMusicResource(int resId) {
        mCropMusic.setImageResource(resId);
    }
}
