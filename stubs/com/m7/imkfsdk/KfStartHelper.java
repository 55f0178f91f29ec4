package com.m7.imkfsdk;

import com.moor.imkf.listener.IMoorImageLoader;

/**
 * Stand-in for the 7moor customer-service SDK (not rebuilt): it takes the visitor's details and
 * opens nothing remote; the last chat asked for is kept.
 */
public final class KfStartHelper {
    private static final KfStartHelper INSTANCE = new KfStartHelper();
    private IMoorImageLoader imageLoader;
    private String lastUserId;

    public static KfStartHelper getInstance() {
        return INSTANCE;
    }

    public void setImageLoader(IMoorImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void initSdkChat(String accessId, String userName, String userId) {
        lastUserId = userId;
    }
}
