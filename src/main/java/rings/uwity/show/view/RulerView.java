/*
 * Draws a baseline, one tick per whole second up to maxValue, and a blue mark at selectedValue.
 * Each setter redraws the view; the int overloads just widen their argument to float.
 */
package rings.uwity.show.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ruler of whole seconds from 0 to the maximum, with a mark at the selected length.
 */
public class RulerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxValue;
    private float selectedValue;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f);
    }

    public int getMaxValue() {
        return (int) maxValue;
    }

    public void setMaxValue(int maxValue) {
        setMaxValue((float) maxValue);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setSelectedValue(int selectedValue) {
        setSelectedValue((float) selectedValue);
    }

    public void setSelectedValue(float selectedValue) {
        this.selectedValue = selectedValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setColor(Color.parseColor("#949494"));
        canvas.drawLine(0, h - 1, w, h - 1, paint);
        // With no positive maximum only the baseline is drawn, which also avoids dividing by zero
        // below.
        if (maxValue <= 0) {
            return;
        }
        // The tick count truncates the maximum: for 7.5, ticks 0..7 sit at w*i/7.5, so the last
        // one falls short of the right edge.
        int ticks = (int) maxValue;
        for (int i = 0; i <= ticks; i++) {
            float x = w * i / maxValue;
            // Every fifth tick reaches half the height; the others reach a quarter.
            canvas.drawLine(x, h, x, i % 5 == 0 ? h / 2f : h * 3 / 4f, paint);
        }
        paint.setColor(Color.parseColor("#4ABAFF"));
        // A selection above the maximum is drawn at the right edge.
        float x = w * Math.min(selectedValue, maxValue) / maxValue;
        canvas.drawLine(x, 0, x, h, paint);
    }
}
