/*
 * Base for fragments: the view is inflated from getLayoutId and bound by ButterKnife, then
 * onViewInflated runs, and lazyInit runs on the first onViewCreated only. Permission results go to
 * onSystemPermissionReturn, and on destroy it unregisters from EventBus and cancels any dialog it
 * holds.
 */
package com.dalravik.bcut.down.base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends com.qmuiteam.qmui.arch.QMUIFragment {
    protected FragmentActivity activity;
    private QMUITipDialog timedDialog;
    private QMUITipDialog tipDialog;
    /**
     * Lives as long as the fragment, so a view created again does not rerun lazyInit.
     */
    private boolean firstShow = true;

    @Override
    protected View onCreateView() {
        activity = getActivity();
        // With a null parent, the root element's layout attributes are not turned into layout
        // params.
        View view = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        ButterKnife.bind(this, view);
        onViewInflated();
        return view;
    }

    protected void onViewInflated() {

    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        if (firstShow) {
            lazyInit();
            firstShow = false;
        }
    }

    protected void lazyInit() {

    }

    /**
     * 执行操作前的关卡：有广告时先展示广告，广告关闭或没有广告时立即继续，随后调用 onLazyLoad
     */
    protected void triggerAction() {
        // Nothing gates the action here, so onLazyLoad runs at once.
        onLazyLoad();
    }

    /**
     * triggerAction 放行后执行的操作
     */
    protected void onLazyLoad() {
    }


    protected abstract int getLayoutId();

    protected void onSystemPermissionReturn() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request code is handled; other results are ignored here.
        if (requestCode == XXPermissions.REQUEST_CODE) {
            onSystemPermissionReturn();
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if (timedDialog != null) {
            timedDialog.cancel();
            timedDialog = null;
        }
        if (tipDialog != null) {
            tipDialog.cancel();
            tipDialog = null;
        }
    }
}
