package rings.uwity.show.call;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;

import com.dalravik.bcut.down.App;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calls that the system hands to CallService, by id, and the program's hold of the phone
 * role (the default dialer) that it needs to receive them.
 */
public final class PhoneCallManager {
    private static final PhoneCallManager INSTANCE = new PhoneCallManager();
    public static final int REQUEST_ROLE = 1026;

    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Boolean> keepAlive = new HashMap<>();
    private final Map<String, Call.Callback> callbacks = new HashMap<>();
    private String currentCallId;
    private int nextId = 1;

    public static PhoneCallManager requireInstance() {
        return INSTANCE;
    }

    /** Keeps a call the system added and returns its id. */
    public synchronized String addCall(Call call) {
        String id = String.valueOf(nextId++);
        calls.put(id, call);
        return id;
    }

    public synchronized void removeCall(Call call) {
        for (Map.Entry<String, Call> e : calls.entrySet()) {
            if (e.getValue() == call) {
                Call.Callback callback = callbacks.remove(e.getKey());
                if (callback != null) {
                    call.unregisterCallback(callback);
                }
                keepAlive.remove(e.getKey());
                calls.remove(e.getKey());
                return;
            }
        }
    }

    public synchronized Call getCall(String id) {
        return id == null ? null : calls.get(id);
    }

    /** The id of another call than the given one, or null when there is none. */
    public synchronized String getSubCallId(String mainCallId) {
        for (String id : calls.keySet()) {
            if (!id.equals(mainCallId)) {
                return id;
            }
        }
        return null;
    }

    public synchronized void setCurrentCall(String id) {
        currentCallId = id;
    }

    public synchronized void setKeepAlive(String id, boolean keep) {
        keepAlive.put(id, keep);
    }

    public synchronized void addStateListener(String id, CallStateListener listener) {
        Call call = calls.get(id);
        if (call == null) {
            return;
        }
        Call.Callback old = callbacks.remove(id);
        if (old != null) {
            call.unregisterCallback(old);
        }
        Call.Callback callback = new Call.Callback() {
            @Override
            public void onStateChanged(Call c, int state) {
                listener.onCallStateChanged(c, state);
            }
        };
        callbacks.put(id, callback);
        call.registerCallback(callback);
    }

    /** The caller's number, or "" when the call has none. */
    public synchronized String getPhoneNumber(String id) {
        Call call = calls.get(id);
        if (call == null || call.getDetails() == null) {
            return "";
        }
        Uri handle = call.getDetails().getHandle();
        return handle == null ? "" : handle.getSchemeSpecificPart();
    }

    public synchronized void hangUp(String id) {
        Call call = calls.get(id);
        if (call != null) {
            call.disconnect();
        }
    }

    public synchronized void reject(String id) {
        Call call = calls.get(id);
        if (call != null) {
            call.reject(false, null);
        }
    }

    private RoleManager roleManager() {
        return (RoleManager) App.getContext().getSystemService(Context.ROLE_SERVICE);
    }

    /** Whether this device lets an app hold the dialer role. */
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && roleManager() != null
                && roleManager().isRoleAvailable(RoleManager.ROLE_DIALER);
    }

    /** Whether the program holds the dialer role, so that incoming calls reach it. */
    public boolean isEnabled() {
        return isSupported() && roleManager().isRoleHeld(RoleManager.ROLE_DIALER);
    }

    /** Asks the user to give the program the dialer role. */
    public void requestEnable(Activity activity) {
        activity.startActivityForResult(roleManager().createRequestRoleIntent(RoleManager.ROLE_DIALER), REQUEST_ROLE);
    }
}
