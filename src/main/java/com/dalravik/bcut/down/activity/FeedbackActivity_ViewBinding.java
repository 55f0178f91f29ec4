/*
 * ButterKnife binding for FeedbackActivity. The constructor looks up the top bar and text field by
 * id into the activity's fields and routes submit-button clicks to onViewClick. unbind is empty,
 * so the fields and the listener stay in place.
 */
package com.dalravik.bcut.down.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalravik.bcut.down.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class FeedbackActivity_ViewBinding implements Unbinder {
    public FeedbackActivity_ViewBinding(FeedbackActivity feedbackActivity, View view) {
        // findRequiredViewAsType throws if the id is missing or the view has a different type, and
        // names the field in the message.
        feedbackActivity.topBar = Utils.findRequiredViewAsType(view, R.id.topbar, "field 'topBar'", QMUITopBarLayout.class);
        feedbackActivity.etContent = Utils.findRequiredViewAsType(view, R.id.etContent, "field 'etContent'", EditText.class);
        // The debouncing listener ignores clicks that arrive before it re-enables itself on the
        // next main-thread message.
        Utils.findRequiredView(view, R.id.btnSubmit, "method 'onViewClick'").setOnClickListener(new DebouncingOnClickListener() {
            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View view2) {
                feedbackActivity.onViewClick(view2);
            }
        });
    }

    @Override
    public void unbind() {
    }
}
