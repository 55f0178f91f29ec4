package rings.uwity.show.call;

import android.telecom.Call;
import android.telecom.InCallService;

import rings.uwity.show.activity.CallShowActivity;

/**
 * The system's door for calls while the program holds the dialer role: each call is handed to
 * PhoneCallManager, and a ringing one opens the call show.
 */
public class CallService extends InCallService {
    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        String id = PhoneCallManager.requireInstance().addCall(call);
        if (call.getState() == Call.STATE_RINGING) {
            CallShowActivity.Starter.start(this, id, true);
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        PhoneCallManager.requireInstance().removeCall(call);
    }
}
