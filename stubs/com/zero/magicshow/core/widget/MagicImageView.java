package com.zero.magicshow.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zero.magicshow.common.utils.FilterTypeHelper;
import com.zero.magicshow.core.filter.utils.MagicFilterType;

/**
 * Part of the MagicShow stand-in: an image view that shows its picture through the chosen
 * filter's colour transform; commit() renders the filtered picture into getBitmap().
 */
public class MagicImageView extends AppCompatImageView {
    private Bitmap source;
    private Bitmap result;
    private MagicFilterType filterType = MagicFilterType.NONE;

    public MagicImageView(Context context) {
        super(context);
    }

    public MagicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        source = bm;
        result = bm;
        super.setImageBitmap(bm);
    }

    public void setFilter(MagicFilterType type) {
        filterType = type;
        ColorMatrix matrix = FilterTypeHelper.FilterType2Matrix(type);
        setColorFilter(matrix == null ? null : new ColorMatrixColorFilter(matrix));
    }

    public MagicFilterType getFilterType() {
        return filterType;
    }

    /** Renders the picture through the current filter; the result is what getBitmap returns. */
    public void commit() {
        if (source == null) {
            return;
        }
        ColorMatrix matrix = FilterTypeHelper.FilterType2Matrix(filterType);
        if (matrix == null) {
            result = source;
            return;
        }
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        result = out;
    }

    public Bitmap getBitmap() {
        return result;
    }
}
