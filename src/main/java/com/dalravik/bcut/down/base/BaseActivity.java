/*
 * Base for screens: onCreate sets the status bar, runs onPreCreate, inflates getLayoutId, binds
 * views and calls initViews, in that order. Two tip dialogs are held, one that closes itself after
 * a second with a fail or info icon, and one loading tip closed by dismissTipDialog. Activity
 * results are split between the permission request code and all others, and onDestroy unregisters
 * from EventBus and cancels both dialogs.
 */
package com.dalravik.bcut.down.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.dalravik.bcut.down.R;
import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

import lib.common.app.util.StatusBarUtil;

public abstract class BaseActivity extends QMUIActivity {

    protected Context context;
    protected BaseActivity activity;
    private QMUITipDialog timedDialog;// 定时消失的 提示框
    private QMUITipDialog tipDialog;// 用户手动消失的提示框


    /**
     * Hook run after the enter transition is set and before setContentView, so window settings
     * that must precede content go here.
     */
    protected void onPreCreate() {

    }

    /**
     * 当前是否是状态栏透明
     */
    protected boolean isTransparentStatusBar() {
        return false;
    }

    /**
     * 布局id
     */
    protected abstract int getLayoutId();

    /**
     * 初始化控件
     */
    protected abstract void initViews();

    /**
     * 显示提示框 并且定时消失
     */
    protected void showTimedTip(final View defaultView, final String text) {
        // A tip or warning still showing is closed first, as this one takes its field.
        dismissTimedDialog();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(text);
        timedDialog = builder.create();
        timedDialog.show();
        final QMUITipDialog shown = timedDialog;
        // The tip is dismissed one second later through defaultView's message queue, and only if
        // it is still the current one and showing.
        defaultView.postDelayed(() -> { if (timedDialog == shown) dismissTimedDialog(); }, 1000);
    }

    /**
     * 隐藏提示框
     */
    private void dismissTimedDialog() {
        // Only a dialog still showing is dismissed; the field keeps its reference, which the
        // delayed check in showTimedTip and showTimedWarning compares against.
        if (this.timedDialog != null && this.timedDialog.isShowing()) {
            this.timedDialog.dismiss();
        }
    }

    /**
     * 显示提示框， 需要自己消失
     */
    protected void showTip(String text) {
        // A tip still showing is closed first, as this one takes its field.
        dismissTipDialog();
        tipDialog = null;
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(text);
        tipDialog = builder.create();
        tipDialog.show();
    }

    /**
     * 显示不可取消的的提示框
     */
    protected void showNonCancelableTip(String text) {
        dismissTipDialog();
        tipDialog = null;
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(text);
        // Passing false to create is all that separates this from showTip.
        tipDialog = builder.create(false);
        tipDialog.show();
    }

    /**
     * 关闭提示框
     */
    protected void dismissTipDialog() {
        // Dismisses without clearing the field, so the next showTip or showNonCancelableTip
        // replaces it.
        if (tipDialog != null) tipDialog.dismiss();
    }

    /**
     * 显示警告
     */
    protected void showTimedWarning(final View defaultView, final String text) {
        // Same flow as showTimedTip, including the one-second delayed close, but with the info
        // icon.
        dismissTimedDialog();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(text);
        timedDialog = builder.create();
        timedDialog.show();
        final QMUITipDialog shown = timedDialog;
        defaultView.postDelayed(() -> { if (timedDialog == shown) dismissTimedDialog(); }, 1000);
    }

    /**
     * 广告位：横幅广告由广告SDK放入这两个容器；广告关闭或没有广告时容器保持为空
     */
    protected void setupContainers(ViewGroup topContainer, ViewGroup bottomContainer) {
    }

    /**
     * 执行操作前的关卡：有广告时先展示广告，广告关闭或没有广告时立即继续，随后调用 onPostLoad
     */
    protected void startAction() {
        // Nothing gates the action here, so onPostLoad runs at once within the caller's call.
        onPostLoad();
    }

    /**
     * startAction 放行后执行的操作
     */
    protected void onPostLoad() {
    }

    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onSystemPermissionReturn() {
        // Called when the result carries the XXPermissions request code; this default only prints
        // a line.
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the back animations replace the default exit transition.
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with the permission request code go only to onSystemPermissionReturn;
        // onOtherActivityResult never sees them.
        if (requestCode == XXPermissions.REQUEST_CODE) {
            onSystemPermissionReturn();
        } else {
            onOtherActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTransparentStatusBar()) {
            StatusBarUtil.setTransparent(this);
        } else {
            StatusBarUtil.setDefault(this);
        }
        // Set before any hook runs, so onPreCreate and initViews can use context and activity.
        this.context = this;
        this.activity = this;

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        onPreCreate();
        setContentView(getLayoutId());
        // Binding needs the content set just above, and initViews runs after it so bound fields
        // are already filled.
        ButterKnife.bind(this);
        initViews();

    }

    @Override
    protected void onDestroy() {
        // The check lets subclasses that never registered skip unregister, and those that did need
        // not unregister themselves.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        // Cancels whichever dialog is still held and drops it, so neither stays attached to the
        // destroyed activity's window.
        if (this.timedDialog != null) {
            this.timedDialog.cancel();
            this.timedDialog = null;
        }
        if (this.tipDialog != null) {
            this.tipDialog.cancel();
            this.tipDialog = null;
        }
    }
}
