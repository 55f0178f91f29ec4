/*
 * Routes a media-picker result: when isPicker() is true, the first picked item opens CropActivity
 * for request code 1 or AudioActivity for request code 2, using the stored context.
 */
package com.dalravik.bcut.down.fragment;

import android.content.Context;

import androidx.activity.result.ActivityResultCallback;

import com.dalravik.bcut.down.activity.AudioActivity;
import com.dalravik.bcut.down.activity.CropActivity;
import com.dalravik.bcut.down.entity.MediaModel;
import com.dalravik.bcut.down.entity.PickerMediaResult;

final class PickerResultCallback<O> implements ActivityResultCallback<PickerMediaResult> {
    final Context context;

    PickerResultCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void onActivityResult(PickerMediaResult result) {
        if (result.isPicker()) {
            // get(0) needs at least one item in the result, and any later items are ignored.
            MediaModel pickerData = result.getResultData().get(0);
            // Any other request code is ignored.
            switch (result.getRequestCode()) {
                case 1:
                    CropActivity.Companion.start(context, pickerData);
                    break;
                case 2:
                    AudioActivity.Companion.start(context, pickerData);
                    break;
            }
        }
    }
}
