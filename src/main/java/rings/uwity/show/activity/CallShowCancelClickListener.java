/*
 * Forwards a click on the view it is attached to into CallShowActivity.onRejectClick, passing the
 * clicked view along unchanged.
 */
package rings.uwity.show.activity;

import android.view.View;

public final class CallShowCancelClickListener implements View.OnClickListener {
    public final CallShowActivity activity;

    public CallShowCancelClickListener(CallShowActivity callShowActivity) {
        this.activity = callShowActivity;
    }

    @Override
    public final void onClick(View it) {
        this.activity.onRejectClick(it);
    }
}
