package com.zero.magicshow.common.utils;

import android.graphics.ColorMatrix;

import com.dalravik.bcut.down.R;
import com.zero.magicshow.core.filter.utils.MagicFilterType;

/**
 * Part of the MagicShow stand-in: each filter's thumbnail and, in place of its GPU shader, a plain
 * colour matrix.
 */
public final class FilterTypeHelper {
    public static int FilterType2Thumb(MagicFilterType type) {
        switch (type) {
            case WARM: return R.mipmap.filter_warm;
            case COOL: return R.mipmap.filter_cool;
            case ANTIQUE: return R.mipmap.filter_antique;
            case INKWELL: return R.mipmap.filter_inkwell;
            case ROMANCE: return R.mipmap.filter_romance;
            default: return R.mipmap.filter_none;
        }
    }

    /** The colour transform that stands in for the filter; null for NONE. */
    public static ColorMatrix FilterType2Matrix(MagicFilterType type) {
        ColorMatrix m = new ColorMatrix();
        switch (type) {
            case WARM:
                m.setScale(1.15f, 1.0f, 0.8f, 1f);
                return m;
            case COOL:
                m.setScale(0.8f, 1.0f, 1.2f, 1f);
                return m;
            case ANTIQUE:
                m.setSaturation(0f);
                m.postConcat(new ColorMatrix(new float[]{
                        1f, 0, 0, 0, 40,
                        0, 1f, 0, 0, 20,
                        0, 0, 1f, 0, -20,
                        0, 0, 0, 1, 0}));
                return m;
            case INKWELL:
                m.setSaturation(0f);
                return m;
            case ROMANCE:
                m.setScale(1.1f, 0.9f, 1.0f, 1f);
                return m;
            default:
                return null;
        }
    }
}
