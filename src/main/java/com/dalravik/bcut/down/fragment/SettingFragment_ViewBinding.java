/*
 * Binds SettingFragment to its layout with ButterKnife. The constructor looks up the two fields
 * and four clickable views under source. Each of those views gets a debouncing listener that
 * forwards to viewClick. If any of these ids is missing from source, the required-view lookup
 * throws, naming the field or method given in the description string.
 */
package com.dalravik.bcut.down.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.dalravik.bcut.down.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class SettingFragment_ViewBinding implements Unbinder {
  public SettingFragment_ViewBinding(final SettingFragment target, View source) {
    target.topBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topBar'", QMUITopBarLayout.class);
    target.qib_user_notice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.qib_user_notice, "field 'qib_user_notice'", ImageView.class);
    View view;
    view = butterknife.internal.Utils.findRequiredView(source, R.id.feedback, "method 'viewClick'");
    // DebouncingOnClickListener drops clicks that arrive before its re-enable step has run on the
    // main thread, so rapid repeat taps within that window reach viewClick once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.viewClick(clickedView);
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.policy, "method 'viewClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.viewClick(clickedView);
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.layoutPrivacy, "method 'viewClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.viewClick(clickedView);
      }
    });
    // The toggle's ImageView is both bound to a field and given this click listener.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.qib_user_notice, "method 'viewClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.viewClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
  }
}
