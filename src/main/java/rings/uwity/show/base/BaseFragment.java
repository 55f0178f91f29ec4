/*
 * Mirrors the activity base class for QMUI fragments. onCreateView inflates getLayoutId and binds
 * ButterKnife. onViewCreated then calls initViews each time a view is created, but calls
 * onLazyLoad only the first time. The fragment uses the same single loading dialog and
 * self-dismissing tip, clears EventBus on destroy and handles request code 1025; its dialogs are
 * built on the host activity.
 */
package rings.uwity.show.base;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends QMUIFragment {
    protected FragmentActivity activity;

    protected Context context;

    private QMUITipDialog loadingDialog;

    private QMUITipDialog toastDialog;

    /**
     * Stays true until the first onViewCreated, so onLazyLoad runs once per fragment instance even
     * when its view is created again later.
     */
    private boolean lazyLoadPending = true;

    private void dismissToastDialog() {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
        }
    }

    @Override
    protected View onCreateView() {
        // activity and context are refreshed on every view creation and come from the host, so
        // they are null when the fragment is not attached.
        activity = getActivity();
        context = getContext();

        // Inflating with a null parent means the root's layout params from the XML are not
        // applied.
        View root = LayoutInflater.from(activity).inflate(getLayoutId(), null);

        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    protected void onViewCreated(@NonNull View view) {
        super.onViewCreated(view);
        // Runs on every view creation, once the fragment has its view.
        initViews();
        // The flag is cleared only after onLazyLoad returns, so if onLazyLoad throws, it runs
        // again on the next view creation.
        if (lazyLoadPending) {
            onLazyLoad();
            lazyLoadPending = false;
        }
    }

    protected abstract int getLayoutId();

    /**
     * 方法主要用来初始化View对象
     */
    protected void initViews() {

    }

    /**
     * 方法主要用来加载初始化的数据
     */
    protected void onLazyLoad() {

    }

    /**
     * 执行操作前的关卡：有广告时先展示广告，广告关闭或没有广告时立即继续，随后调用 doAction
     */
    protected void requestAction() {
        // Like the activity version, this passes straight through to doAction unless a subclass
        // overrides it.
        doAction();
    }

    /**
     * requestAction 放行后执行的操作
     */
    protected void doAction() {
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void showSuccessTip(View view, String txt) {
        // The dialog is built on getActivity(), so these tip and loading methods need an attached
        // fragment.
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS);
        builder.setTipWord(txt);
        dismissToastDialog();
        toastDialog = builder.create();
        toastDialog.show();
        view.postDelayed(this::dismissToastDialog, 1000);
    }

    /**
     * There is no message-less showLoading in this class, so callers pass their own text.
     */
    protected void showLoadingWithMessage(String txt) {
        dismissLoadingDialog();
        loadingDialog = null;

        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(txt);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    protected void showNonCancelableLoading() {
        showNonCancelableLoadingWithMessage("");
    }

    protected void showNonCancelableLoadingWithMessage(String txt) {
        dismissLoadingDialog();
        loadingDialog = null;

        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(txt);
        // create(false) makes the dialog non-cancelable, so it stays until dismissLoadingDialog or
        // onDestroy.
        loadingDialog = builder.create(false);
        loadingDialog.show();
    }

    protected void showErrorTip(View view, String txt) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(txt);
        dismissToastDialog();
        toastDialog = builder.create();
        toastDialog.show();
        view.postDelayed(this::dismissToastDialog, 1000);
    }

    protected void showWarningTip(View view, String txt) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(txt);
        dismissToastDialog();
        toastDialog = builder.create();
        toastDialog.show();
        view.postDelayed(this::dismissToastDialog, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the activity, this class has no hook for other request codes, and they get only
        // the superclass handling.
        if (requestCode == 1025) {
            handleSystemPermissionBack();
        }
    }

    /**
     * 从系统权限设置页返回(requestCode 1025)时回调
     */
    protected void handleSystemPermissionBack() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus before super.onDestroy, then cancels and clears both dialogs.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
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
