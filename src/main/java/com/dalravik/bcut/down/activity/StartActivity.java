/*
 * First screen: it routes through the privacy prompt to LauncherActivity.
 */
package com.dalravik.bcut.down.activity;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.base.BaseActivity;
import com.dalravik.bcut.down.view.PrivacyDialog;

import kotlin.Pair;
import org.jetbrains.anko.internals.AnkoInternals;

public final class StartActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initViews() {
        // A false result from showPrivacy starts LauncherActivity at once. Otherwise, accepting
        // starts it and declining only closes this screen.
        if (!PrivacyDialog.showPrivacy(this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                AnkoInternals.internalStartActivity(StartActivity.this, LauncherActivity.class, new Pair[0]);
            
                StartActivity.this.finish();
            }

            @Override
            public void onNegtiveClick() {
                finish();
            }
        })) {
            AnkoInternals.internalStartActivity(StartActivity.this, LauncherActivity.class, new Pair[0]);
            finish();
        }
    }
}
