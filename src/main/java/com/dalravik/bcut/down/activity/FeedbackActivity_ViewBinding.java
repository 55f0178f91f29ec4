package com.dalravik.bcut.down.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.b.b;
import butterknife.b.c;

import com.dalravik.bcut.down.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

/**
 * Fills the activity's bound fields from the root view and forwards btnSubmit clicks to
 * onViewClick.
 */
public class FeedbackActivity_ViewBinding implements Unbinder {
    public FeedbackActivity_ViewBinding(FeedbackActivity feedbackActivity, View view) {
        feedbackActivity.topBar = (QMUITopBarLayout) c.c(view, R.id.topbar, "field 'topBar'", QMUITopBarLayout.class);
        feedbackActivity.etContent = (EditText) c.c(view, R.id.etContent, "field 'etContent'", EditText.class);
        c.b(view, R.id.btnSubmit, "method 'onViewClick'").setOnClickListener(new b() {
            @Override // butterknife.b.b
            public void a(View view2) {
                feedbackActivity.onViewClick(view2);
            }
        });
    }
}
