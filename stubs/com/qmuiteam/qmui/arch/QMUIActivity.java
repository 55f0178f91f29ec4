package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for QMUI arch's activity (com.qmuiteam:arch is not served): a plain AppCompatActivity
 * whose back press goes through doOnBackPressed, as QMUI's does.
 */
public class QMUIActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    protected void doOnBackPressed() {
        super.onBackPressed();
    }
}
