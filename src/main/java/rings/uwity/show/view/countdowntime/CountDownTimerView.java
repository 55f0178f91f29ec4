/*
 * Reads the DownTimerView style attributes into fields and hands them to BaseCountDownTimerView
 * through getter overrides that supply colours, sizes, paddings, label type and boldness. The
 * constructors chain down to the three-argument one, which sets every field before it calls
 * init(). Until then the getters return zero or false, for example while the base constructor
 * runs.
 */
package rings.uwity.show.view.countdowntime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import rings.uwity.show.R;

public class CountDownTimerView extends BaseCountDownTimerView {

    private int timeBackgroundColor;
    private int timeStrokeColor;
    private int timeTextColor;
    private int timeSeparatorColor;
    private int timeSeparatorType;
    private int timeBackgroundRadius;
    private int timeSeparatorPaddingHor;
    private int timeStrokePadingV;
    private int timeStrokePadingH;
    private float timeTextSize;
    private float timeSeparatorTextSize;
    private boolean timetextisbold=false;

    public CountDownTimerView(Context context) {
        this(context, null);
    }

    public CountDownTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by position in the DownTimerView styleable array, so reordering or
        // adding attributes there changes which value each field receives.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DownTimerView);
        timeBackgroundColor = typedArray.getColor(0, Color.parseColor("#00ffffff"));
        timeStrokeColor = typedArray.getColor(6, Color.parseColor("#ffffff"));
        timeTextColor = typedArray.getColor(9, Color.parseColor("#ffffff"));
        timeSeparatorColor = typedArray.getColor(2, Color.parseColor("#00ffffff"));

        timeSeparatorType = typedArray.getInt(5, 1002);
        // The radius and paddings are read with getInt as plain numbers rather than as dimensions,
        // so XML values arrive without unit conversion.
        timeBackgroundRadius = typedArray.getInt(1, 0);

        // getDimension returns the default 12 unchanged, meaning 12 pixels when the attribute is
        // absent.
        timeTextSize = typedArray.getDimension(10, 12);
        timeSeparatorTextSize = typedArray.getDimension(4, 12);
        // dp2px(0) is 0, so these defaults are zero.
        timeSeparatorPaddingHor = typedArray.getInt(3, dp2px(0));

        timeStrokePadingV = typedArray.getInt(8, dp2px(0));
        timeStrokePadingH = typedArray.getInt(7, dp2px(0));
        timetextisbold = typedArray.getBoolean(11, false);
        // Called last so that the getters already hold the XML values.
        init();

    }

    @Override
    protected int getBackgroundColor() {
        return timeBackgroundColor;
    }

    @Override
    protected int getStrokeColor() {
        return timeStrokeColor;
    }

    @Override
    protected int getLabelTextColor() {
        return timeTextColor;
    }

    @Override
    protected int getSeparatorTextColor() {
        return timeSeparatorColor;
    }

    @Override
    protected int getCornerRadius() {
        return timeBackgroundRadius;
    }

    @Override
    protected int getSeparatorPaddingHor() {
        // Only this padding is converted from dp to pixels; the stroke paddings are returned as
        // stored.
        return dp2px(timeSeparatorPaddingHor);
    }

    @Override
    protected int getStrokepadingV() {
        return timeStrokePadingV;
    }

    @Override
    protected int getStrokepadingH() {
        return timeStrokePadingH;
    }

    @Override
    protected int getLabelType() {
        return timeSeparatorType;
    }

    @Override
    protected float getTextSize() {
        return timeTextSize;
    }

    @Override
    protected float getSeparatorTextSize() {
        return timeSeparatorTextSize;
    }


    @Override
    protected boolean getTimetextisbold() {
        return timetextisbold;
    }



    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    protected int dp2px(float var) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (var * scale + 0.5F);
    }

    /**
     * Uses the same rounding, but with scaledDensity, so the result also follows the user's
     * font-size setting.
     */
    protected int sp2px(float var) {
        float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (var * scale + 0.5F);
    }

}
