package com.doris.media.picker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.doris.media.picker.model.MediaPickerPreviewParameter;

/**
 * Replacement for the doris picker's video preview (not served): plays the parameter's video full
 * screen, looping; back closes it.
 */
public class PreviewVideoActivity extends AppCompatActivity {
    public static void start(Context context, MediaPickerPreviewParameter parameter) {
        Intent intent = new Intent(context, PreviewVideoActivity.class);
        intent.putExtra("MediaPickerPreviewParameter", parameter);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaPickerPreviewParameter parameter = getIntent().getParcelableExtra("MediaPickerPreviewParameter");
        if (parameter == null || parameter.getPath().isEmpty()) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        videoView.setVideoPath(parameter.getPath());
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            videoView.start();
        });
    }
}
