/*
 * Draws a horizontal speed scale of thin bars, with a taller labelled tick every tenth bar for
 * each value in speedAry, and a ring marking the last touch. A touch stores its x in downX, asks
 * calData to turn that x into a speed for the registered PercentCallBack, and invalidates so
 * onDraw moves the ring. onDraw and calData split the width the same way: they leave circleRadius
 * free at each side and divide the rest into (speedAry.length - 1) * 10 + 1 slots. onMeasure keeps
 * the offered width and sizes the wrap_content height from the label text size.
 */
package rings.uwity.show.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import rings.uwity.show.R;

public class SpeedView extends View {

    /**
     * Receives the speed picked by a touch, from 0.5 upward in steps of 0.05, and is only called
     * while a callback is set.
     */
    public interface PercentCallBack {
        void getSelectData(float data);
    }

    /**
     * When null, touches still move the ring, but no value is computed.
     */
    private PercentCallBack callBack;
    /**
     * Bar width in pixels; init replaces it with the voiceBarWidth attribute, 1dp by default.
     */
    private int BAR_WIDTH = 2;
    /**
     * How many pixels shorter the minor bars are than the labelled ones; the difference is split
     * evenly above and below.
     */
    private int BAR_MIN_HEIGHT = 30;
    private Paint mPaint, textPaint;
    private int defaultColor;
    /**
     * Placeholders only: init replaces both with 8dp and 10sp converted to pixels.
     */
    private int circleRadius = 10,textSize=8;
    /**
     * Labels for the major ticks. Its length fixes the bar count at (length - 1) * 10 + 1, which
     * is 71 here, so index reaches exactly length labels and never runs past the array.
     */
    private double[] speedAry = {0.5,1.0,1.5,2.0,2.5,3.0,3.5,4.0};
    private final RectF mTopRect = new RectF();
    public float checkedPercent = 0f;
    private boolean isFirstIn = true;

    /**
     * X of the last ACTION_DOWN in view coordinates, read by onDraw for the ring and by calData
     * for the value; at its start value of 0 the ring sits near the first tick.
     */
    float downX = 0;

    public void setCallBack(PercentCallBack callBack) {
        this.callBack = callBack;
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        // Reuses the VoiceView styleable, so this view takes the same voiceBarWidth attribute as
        // VoiceView.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.VoiceView);
        this.BAR_WIDTH = arr.getDimensionPixelOffset(R.styleable.VoiceView_voiceBarWidth, QMUIDisplayHelper.dpToPx(1));
        arr.recycle();

        defaultColor = Color.parseColor("#D0D0D0");

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(defaultColor);
        mPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#181818"));
        textPaint.setAntiAlias(true);
        circleRadius = QMUIDisplayHelper.dpToPx(8);

        // sp2px scales with the user's font size, and the pixel value also sizes the label strip
        // in onDraw and the wrap_content height in onMeasure.
        textSize = QMUIDisplayHelper.sp2px(getContext(),10);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Leaves circleRadius free at both sides so the ring fits at the ends, and 2 * textSize at
        // the bottom for the labels, so height is the bar area only.
        int width = getWidth() - circleRadius * 2;
        int height = getHeight() - textSize * 2;


        // Seven gaps of 10 between the 8 labels plus the closing tick: (8 - 1) * 10 + 1 = 71 bars.
        int allnuber = (speedAry.length-1) * 10 + 1;
        // For example, a 740px wide view with circleRadius 20 gives 700 / 71 ≈ 9.86px per bar.
        float spaceWidth = (float) width / allnuber;
        int barMaxHight = height ;
        int index = 0;

        // mPaint is shared by the bars and the ring, so it is reset here because the ring step at
        // the end leaves it blue and STROKE.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(defaultColor);

        // Ends as the right edge of the last bar and bounds the ring on the right.
        int nowX = 0;

        for (int i = 0; i < allnuber; i++) {
            // Centres bar i on i * spaceWidth, shifted right by circleRadius; BAR_WIDTH / 2 is
            // integer division.
            float left = i * spaceWidth - BAR_WIDTH /2 + circleRadius;
            int barHeight = barMaxHight;

            // Every tenth bar (0, 10, ..., 70) is a full-height major tick with a label.
            if(i%10==0){
                String text = speedAry[index]+"x";
                Rect rect = new Rect();
                textPaint.getTextBounds(text,0,text.length(),rect);
                int textWidth = rect.width();
                // The first label starts at x = 0 rather than being centred, so it is not cut off
                // at the left edge; later labels are centred on their bar.
                if(index==0){
                    // A baseline at height + textSize puts the label in the strip below the bars.
                    canvas.drawText(text,0, height + textSize,textPaint);
                }else{
                    canvas.drawText(text,left-textWidth/2, height + textSize,textPaint);
                }

                index++;
            }else{
                // Minor ticks are BAR_MIN_HEIGHT shorter, and the top computed below centres both
                // kinds vertically.
                barHeight = height - BAR_MIN_HEIGHT;
            }

            int top = (height - barHeight) / 2;

            mTopRect.left = left;
            mTopRect.top = top;
            mTopRect.right = left + BAR_WIDTH;
            mTopRect.bottom = top + barHeight;
            nowX = (int) (left + BAR_WIDTH);
            // A corner radius of half the bar width rounds the ends.
            canvas.drawRoundRect(mTopRect, BAR_WIDTH / 2, BAR_WIDTH / 2, mPaint);
        }


        //绘制当前位置占比
        mPaint.setColor(Color.parseColor("#4ABAFF"));
        mPaint.setStyle(Paint.Style.STROKE);

        // The ring centre sits circleRadius to the right of the touch and is clamped to nowX, so
        // touches near or past the right end keep it on the last bar.
        if(downX + circleRadius < nowX){
            canvas.drawCircle(downX + circleRadius, height / 2, circleRadius, mPaint);
        }else{
            canvas.drawCircle(nowX, height / 2, circleRadius, mPaint);
        }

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
                // wrap_content takes the width on offer: the scale has no narrower size of its own.
                widthExpect = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                // With no size limit on offer, the view reports zero width.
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
                // The wrap_content height is 20dp plus four text heights, two of which onDraw
                // reserves for labels.
                heightExpect = QMUIDisplayHelper.dpToPx(20) + textSize*4;
                break;
            case MeasureSpec.UNSPECIFIED:
                heightExpect = 0;
                break;
            default:
                break;
        }
        setMeasuredDimension(widthExpect, heightExpect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only ACTION_DOWN is handled; moves and lifts leave downX unchanged.
        if(action == MotionEvent.ACTION_DOWN){
            downX = event.getX();

            if(callBack!=null){
                calData();
            }
            invalidate();
        }

        // Whatever the base View returns here decides whether the rest of the gesture is delivered
        // to this view.
        return super.onTouchEvent(event);
    }


    /**
     * Maps downX to a bar slot and reports 0.5 + slot * 0.05, e.g. slot 10 gives 1.0 and slot 70
     * gives 4.0. Slots are counted from x = circleRadius, the offset used when drawing, so each
     * slot starts at its tick. A touch at or beyond the last slot reports nothing.
     */
    private void calData(){
        // Uses the same width and slot count as onDraw, so the slots line up with the drawn bars.
        float width = getWidth() - circleRadius * 2;

        int allnuber = (speedAry.length-1) * 10 + 1;
        double chosespeed = speedAry[0];
        float spaceWidth = width / allnuber;
        float midWidth = circleRadius;
        float moveTime = 0.05f;
        // For example, with width 700, circleRadius 20 and spaceWidth ≈ 9.86, a touch at x = 120
        // first falls below midWidth at i = 10 (20 + 11 × 9.86 ≈ 128.5), giving 0.5 + 10 × 0.05 =
        // 1.0.
        for(int i=0;i<allnuber;i++){
            midWidth = midWidth + spaceWidth;
            if(downX < midWidth){
                // The sum is computed in floating point, so a reported value may differ slightly
                // from the exact decimal.
                callBack.getSelectData( (float) (chosespeed + (i * moveTime)));
                break;
            }
        }
    }

    public void setCheckedPercent(float checkedPercent) {
        this.checkedPercent = checkedPercent;
        invalidate();
    }

}
