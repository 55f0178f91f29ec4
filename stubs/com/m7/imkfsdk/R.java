package com.m7.imkfsdk;

/** Part of the 7moor stand-in: the SDK's own drawables, here the app's placeholders. */
public final class R {
    public static final class drawable {
        public static final int ykfsdk_image_download_fail_icon = com.dalravik.bcut.down.R.mipmap.ic_launcher;
        public static final int ykfsdk_kf_pic_thumb_bg = com.dalravik.bcut.down.R.mipmap.ic_launcher;
    }
}
