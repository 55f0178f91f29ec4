/*
 * Gives every activity a common setup in a fixed order. onCreate applies the status bar mode and
 * the entry animation, then the pre-content hook, then the layout from getLayoutId, then
 * ButterKnife binding, and finally init. Each activity keeps one loading dialog and one short tip
 * dialog, and a new show replaces the previous one; onDestroy cancels both. Activity results with
 * request code 1025 go to handleSystemPermissionBack and all others go to onOtherActivityResult.
 * EventBus is unregistered on destroy if registerEventBus was called.
 */
package rings.uwity.show.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.dalravik.bcut.down.R;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends QMUIActivity {
    /**
     * Both this field and context point to this activity once onCreate has run, and they are null
     * before then.
     */
    protected BaseActivity activity;

    protected Context context;

    /**
     * Shared by the cancelable and non-cancelable loading dialogs; each show method dismisses the
     * previous dialog before creating a new one.
     */
    private QMUITipDialog loadingDialog;

    /**
     * Holds the latest success, error or warning tip, which is dismissed 1000 ms after it is
     * shown.
     */
    private QMUITipDialog toastDialog;

    private void dismissToastDialog() {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
        }
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The isRegistered check makes repeated calls harmless, since EventBus throws when the same
     * subscriber registers twice.
     */
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Any tip already on screen is dismissed before the new one is created, and the delayed
     * dismiss is posted on the given view, so that view must be attached to run it.
     */
    protected void showSuccessTip(View view, String txt) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS);
        builder.setTipWord(txt);
        dismissToastDialog();
        toastDialog = builder.create();
        toastDialog.show();
        view.postDelayed(this::dismissToastDialog, 1000);
    }

    protected void showLoading() {
        showLoadingWithMessage("");
    }

    /**
     * Dismisses and drops any existing loading dialog, then shows a new cancelable one;
     * showLoading passes an empty message.
     */
    protected void showLoadingWithMessage(String txt) {
        dismissLoadingDialog();
        loadingDialog = null;

        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(txt);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    protected void showNonCancelableLoading() {
        showNonCancelableLoadingWithMessage("");
    }

    /**
     * Same as showLoadingWithMessage except that create(false) builds a dialog the user cannot
     * cancel, so it stays until dismissLoadingDialog or onDestroy.
     */
    protected void showNonCancelableLoadingWithMessage(String txt) {
        dismissLoadingDialog();
        loadingDialog = null;

        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(txt);
        loadingDialog = builder.create(false);
        loadingDialog.show();
    }

    protected void showErrorTip(View view, String txt) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(txt);
        dismissToastDialog();
        toastDialog = builder.create();
        toastDialog.show();
        view.postDelayed(this::dismissToastDialog, 1000);
    }

    protected void showWarningTip(View view, String txt) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(txt);
        dismissToastDialog();
        toastDialog = builder.create();
        toastDialog.show();
        view.postDelayed(this::dismissToastDialog, 1000);
    }

    protected abstract int getLayoutId();

    protected abstract void init();

    /**
     * 执行操作前的关卡：有广告时先展示广告，广告关闭或没有广告时立即继续，随后调用 doAction
     */
    protected void requestAction() {
        // Unless a subclass overrides it, this gate passes straight through, so calling
        // requestAction is the same as calling doAction.
        doAction();
    }

    /**
     * requestAction 放行后执行的操作
     */
    protected void doAction() {
    }

    /**
     * 从系统权限设置页返回(requestCode 1025)时回调
     */
    protected void handleSystemPermissionBack() {
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the back animation after every finish, including finishes called by subclasses.
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1025 goes to handleSystemPermissionBack, and its resultCode and data
        // are not passed on; every other code reaches onOtherActivityResult.
        if (requestCode == 1025) {
            handleSystemPermissionBack();
        } else {
            onOtherActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass returns false from isImmersiveEnabled to get a light-mode status bar instead
        // of a translucent one.
        if (isImmersiveEnabled()) {
            QMUIStatusBarHelper.translucent(this);
        } else {
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        }

        context = this;
        activity = this;

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        // Runs before setContentView, so work that has to happen before the content exists belongs
        // in onBeforeSetContent.
        onBeforeSetContent();

        setContentView(getLayoutId());

        // Binding has to follow setContentView so that the bound views exist, and init runs last
        // so that it can use them.
        ButterKnife.bind(this);

        init();
    }

    protected boolean isImmersiveEnabled() {
        return true;
    }

    protected void onBeforeSetContent() {
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Unregisters from EventBus before super.onDestroy, then cancels and clears both dialogs.
        super.onDestroy();
        if (toastDialog != null) {
            toastDialog.cancel();
            toastDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }
}
