/*
 * Routes a click to CallShowActivity.onHangUpClick with the clicked view, so the handling logic
 * stays in the activity.
 */
package rings.uwity.show.activity;

import android.view.View;

public final class CallShowOkClickListener implements View.OnClickListener {
    public final CallShowActivity activity;

    public CallShowOkClickListener(CallShowActivity callShowActivity) {
        this.activity = callShowActivity;
    }

    @Override
    public final void onClick(View it) {
        this.activity.onHangUpClick(it);
    }
}
