/*
 * Binds LauncherActivity.mSplashContainer to the splash_container view at construction and fails
 * if that view is missing or is not a FrameLayout. unbind leaves the field set.
 */
package rings.uwity.show.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalravik.bcut.down.R;

public class LauncherActivity_ViewBinding implements Unbinder {
  public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
    target.mSplashContainer = Utils.findRequiredViewAsType(source, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
  }
}
