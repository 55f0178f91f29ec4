package com.dalravik.bcut.down.entity;

/**
 * The backend's answer to api/getPolicy: the privacy policy as HTML.
 */
public class PolicyModel {
    public int code;
    public Obj obj;

    public static class Obj {
        public String privContent;
    }
}
