package com.dalravik.bcut.down.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalravik.bcut.down.R;

import rings.uwity.show.view.CropView;

/**
 * The crop view of one row of the merge and mix screens, with its own handle images and the
 * colour of the parts cut away.
 */
public class CropView1 extends CropView {
    public interface Listener extends CropView.Listener {
    }

    public CropView1(Context context) {
        super(context);
    }

    public CropView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropLeftResource(int resId) {
        ((ImageView) findViewById(R.id.img_left_arr)).setImageResource(resId);
    }

    public void setCropRightResource(int resId) {
        ((ImageView) findViewById(R.id.img_right_arr)).setImageResource(resId);
    }

    public void setViewColor(int color) {
        int shade = (color & 0x00FFFFFF) | 0x99000000;
        findViewById(R.id.v_music_left).setBackgroundColor(shade);
        findViewById(R.id.v_music_right).setBackgroundColor(shade);
    }
}
