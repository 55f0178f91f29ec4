/*
 * Base for countdown boxes: subclasses supply colours, sizes, padding and boldness through the
 * abstract getters. init reads them to build a rounded, stroked background and a single TextView
 * that becomes this layout's only child.
 */
package rings.uwity.show.view.countdowntime;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The countdown's box: one text view whose look the subclass gives through the getters, applied
 * by init().
 */
public abstract class BaseCountDownTimerView extends LinearLayout {
    /**
     * Stays null until init has run.
     */
    protected TextView timeView;

    public BaseCountDownTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract int getBackgroundColor();

    protected abstract int getStrokeColor();

    protected abstract int getLabelTextColor();

    protected abstract int getSeparatorTextColor();

    protected abstract int getCornerRadius();

    protected abstract int getSeparatorPaddingHor();

    protected abstract int getStrokepadingV();

    protected abstract int getStrokepadingH();

    protected abstract int getLabelType();

    protected abstract float getTextSize();

    protected abstract float getSeparatorTextSize();

    protected abstract boolean getTimetextisbold();

    /** Applies the look that the getters give. */
    protected void init() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(getBackgroundColor());
        // The stroke is 1 pixel wide whatever the subclass returns.
        background.setStroke(1, getStrokeColor());
        background.setCornerRadius(getCornerRadius());
        timeView = new TextView(getContext());
        timeView.setBackground(background);
        timeView.setPadding(getStrokepadingH(), getStrokepadingV(), getStrokepadingH(), getStrokepadingV());
        timeView.setTextColor(getLabelTextColor());
        // The size from getTextSize is taken in raw pixels, not sp.
        timeView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getTextSize());
        timeView.setTypeface(null, getTimetextisbold() ? Typeface.BOLD : Typeface.NORMAL);
        removeAllViews();
        addView(timeView);
    }
}
