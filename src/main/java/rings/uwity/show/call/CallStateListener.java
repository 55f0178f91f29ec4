package rings.uwity.show.call;

import android.telecom.Call;

/**
 * Told each time a call's state changes.
 */
public interface CallStateListener {
    void onCallStateChanged(Call call, int state);
}
