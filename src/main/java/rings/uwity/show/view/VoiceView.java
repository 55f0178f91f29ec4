/*
 * Draws a row of rounded bars with random heights, like a static waveform, and colours the bars
 * that start left of checkedPercent of the width in the checked color to show progress. Heights
 * are generated on the first onDraw and cached in barHeightList, so later redraws from
 * setCheckedPercent only change colours. Bars and the gaps between them are both BAR_WIDTH wide,
 * so the bar count follows the view width. onMeasure keeps the offered width and uses 20dp for the
 * wrap_content height.
 */
package rings.uwity.show.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import rings.uwity.show.R;

public class VoiceView extends View {

    /**
     * Bar width in pixels and also the gap between bars; init replaces it with the voiceBarWidth
     * attribute, 2dp by default.
     */
    private int BAR_WIDTH = 4;
    /**
     * Total vertical margin: random heights range from BAR_MIN_HEIGHT / 2 up to height -
     * BAR_MIN_HEIGHT / 2 - 1 pixels.
     */
    private int BAR_MIN_HEIGHT = 20;
    private Paint mPaint;
    private int checkedColor, defaultColor;
    private final RectF mTopRect = new RectF();
    /**
     * Progress as a fraction of the width: 0 colours no bar, and 1 or more colours them all.
     */
    public float checkedPercent = 0f;
    /**
     * Holds one cached height per bar index, filled in order by onDraw; cached values are kept if
     * the view height changes later.
     */
    private List<Integer> barHeightList;
    /**
     * True until the first onDraw finishes.
     */
    private boolean isFirstIn = true;

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.VoiceView);
        this.BAR_WIDTH = arr.getDimensionPixelOffset(R.styleable.VoiceView_voiceBarWidth, QMUIDisplayHelper.dpToPx(2));
        arr.recycle();

        checkedColor = Color.parseColor("#4ABAFF");
        defaultColor = Color.parseColor("#D0D0D0");

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(defaultColor);
        mPaint.setAntiAlias(true);

        barHeightList = new ArrayList<>();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // For example, width 400 and BAR_WIDTH 4 give 400 / 4 / 2 = 50 bars at x = 0, 8, ..., 392.
        int barNum = getWidth() / BAR_WIDTH / 2;
        // With checkedPercent 0.5 on that width this is 200, so bars 0 to 24 take the checked
        // color.
        int checkedWidth = (int) (width * checkedPercent);
        for (int i = 0; i < barNum; i++) {
            int barHeight;
            // Heights are random only on the first draw, or for bars that a wider layout adds, and
            // are cached in barHeightList. Later draws reuse them, so the waveform stays the same
            // across invalidate calls.
            if (isFirstIn || i >= barHeightList.size()) {
                // 创建一个Random对象
                Random random = new Random();
                // 生成一个随机数
                barHeight = random.nextInt(Math.max(1, height - BAR_MIN_HEIGHT)) + BAR_MIN_HEIGHT / 2;
                // Bars are appended in index order, so list position i matches bar i. Math.max
                // above keeps the nextInt bound at least 1 on views 20px tall or shorter, where
                // nextInt would otherwise throw.
                barHeightList.add(barHeight);
            } else {
                barHeight = barHeightList.get(i);
            }

            // Centres the bar vertically; integer division drops half a pixel when the difference
            // is odd.
            float top = (height - barHeight) / 2;
            mTopRect.left = i * 2 * BAR_WIDTH;
            mTopRect.top = top;
            mTopRect.right = mTopRect.left + BAR_WIDTH;
            mTopRect.bottom = top + barHeight;
            // Compares the bar's left edge, so a bar is checked only if it starts before
            // checkedWidth; at percent 0 even bar 0, with left 0, stays default.
            if (mTopRect.left >= checkedWidth) {
                mPaint.setColor(defaultColor);
            } else {
                mPaint.setColor(checkedColor);
            }
            canvas.drawRoundRect(mTopRect, BAR_WIDTH / 2, BAR_WIDTH / 2, mPaint);
        }
        // Cleared after the loop, so every bar of the first pass is generated before caching takes
        // over.
        isFirstIn = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMeasure = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthExpect = widthSize;
        switch (widthMeasure) {
            case MeasureSpec.EXACTLY:
                widthExpect = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // wrap_content takes the width on offer: the bar row has no narrower size of its own.
                widthExpect = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                widthExpect = 0;
                break;
            default:
                break;
        }

        int heightMeasure = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightExpect = heightSize;
        switch (heightMeasure) {
            case MeasureSpec.EXACTLY:
                heightExpect = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                // The wrap_content height is a fixed 20dp, independent of the bars.
                heightExpect = QMUIDisplayHelper.dpToPx(20);
                break;
            case MeasureSpec.UNSPECIFIED:
                heightExpect = 0;
                break;
            default:
                break;
        }
        setMeasuredDimension(widthExpect, heightExpect);
    }

    /**
     * Triggers a redraw that recolours the cached bars without making new heights.
     */
    public void setCheckedPercent(float checkedPercent) {
        this.checkedPercent = checkedPercent;
        invalidate();
    }

}
