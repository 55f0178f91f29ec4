/*
 * Feedback screen. initViews sets the top-bar title and a back button that finishes. The submit
 * handler, wired through the generated ViewBinding, rejects blank input with a toast, and
 * otherwise shows a success toast and closes.
 */
package com.dalravik.bcut.down.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.base.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class FeedbackActivity extends BaseActivity {

    @BindView(R.id.etContent)
    EditText etContent;

    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {
        this.topBar.setTitle("问题反馈");
        this.topBar.addLeftBackImageButton().setOnClickListener(view -> onBackClick(view));
    }

    @OnClick(R.id.btnSubmit)
    public void onViewClick(View view) {
        if (view.getId() == R.id.btnSubmit) {
            // trim() makes whitespace-only input count as empty: "   " shows the empty-input toast
            // and keeps the screen open.
            if (this.etContent.getText().toString().trim().isEmpty()) {
                Toast.makeText(this.activity, "未输入内容", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this.activity, "提交成功", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
