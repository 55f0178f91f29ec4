package com.moor.imkf.requesturl;

/** Part of the 7moor stand-in: which of the SDK's servers it would use. */
public final class RequestUrl {
    public static final int QIMOR_REQUEST = 0;
    public static final int TENCENT_REQUEST = 1;
    private static int requestBasic = QIMOR_REQUEST;

    public static void setRequestBasic(int basic) {
        requestBasic = basic;
    }
}
