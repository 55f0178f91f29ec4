package com.moor.imkf;

import org.json.JSONObject;

/** Part of the 7moor stand-in: visitor details are kept; there is never an unread message. */
public final class IMChatManager {
    public interface HttpUnReadListen {
        void getUnRead(int count);
    }

    public interface HttpResponseListener {
        void onSuccess(String response);

        void onFailed();
    }

    private static final IMChatManager INSTANCE = new IMChatManager();
    private JSONObject userParams;

    public static IMChatManager getInstance() {
        return INSTANCE;
    }

    /**
     * Here nothing is sent and the listener is never called, neither onSuccess nor onFailed,
     * unlike 7moor's SDK, which reports back through it.
     */
    public void setUserOtherParams(String level, JSONObject params, boolean isNewUser, HttpResponseListener listener) {
        userParams = params;
    }

    public void getMsgUnReadCountFromService(String accessId, String userName, String userId, HttpUnReadListen listen) {
        listen.getUnRead(0);
    }
}
