/*
 * Holds the parsed config reply: a status code, a map of string settings, and the ad and holiday
 * switches.
 */
package com.dalravik.bcut.down.entity;

import java.util.Map;

/**
 * The backend's answer to api/queryConfigByKey.
 */
public class AdConfigModel {
    private int code;
    private Map<String, String> obj;
    /**
     * Starts at -1 rather than 0, unlike the other int fields.
     */
    private int closeAd = -1;
    private int vacation;

    public int getCode() {
        return code;
    }

    public Map<String, String> getObj() {
        return obj;
    }

    public int getCloseAd() {
        return closeAd;
    }

    public int getVacation() {
        return vacation;
    }
}
