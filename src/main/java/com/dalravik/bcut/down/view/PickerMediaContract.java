/*
 * Turns a PickerMediaParameter into the intent that opens the picker, and turns the picker's reply
 * into a PickerMediaResult. createIntent stores the request code on the contract instance and
 * parseResult copies it into the result, so they pair up only when called in that order on the
 * same instance.
 */
package com.dalravik.bcut.down.view;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.dalravik.bcut.down.activity.PickerMediaActivity;
import com.dalravik.bcut.down.entity.MediaModel;
import com.dalravik.bcut.down.entity.PickerMediaParameter;
import com.dalravik.bcut.down.entity.PickerMediaResult;

import java.util.ArrayList;

/**
 * Opens PickerMediaActivity with the parameter and the already picked items, and reads its
 * answer (result code 1000) back with the caller's request code.
 */
public class PickerMediaContract extends ActivityResultContract<PickerMediaParameter, PickerMediaResult> {
    private int requestCode;

    @Override
    public Intent createIntent(Context context, PickerMediaParameter input) {
        // Kept in a field because parseResult receives only the result code and the intent; a
        // second launch before the first answer overwrites it.
        requestCode = input.getRequestCode();
        Intent intent = new Intent(context, PickerMediaActivity.class);
        intent.putExtra("PickerMediaOptions", input);
        intent.putParcelableArrayListExtra("PickerMedia", input.getPickerData());
        return intent;
    }

    @Override
    public PickerMediaResult parseResult(int resultCode, Intent intent) {
        ArrayList<MediaModel> picked = null;
        if (resultCode == 1000 && intent != null) {
            // The picked list comes back under the same "PickerMediaOptions" key that carries the
            // parameter on the way in.
            picked = intent.getParcelableArrayListExtra("PickerMediaOptions");
        }
        // isPicker is false for any other result code, a missing intent or an empty list, and
        // resultData may then be null.
        return new PickerMediaResult(picked != null && !picked.isEmpty(), picked, requestCode);
    }
}
