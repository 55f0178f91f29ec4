package com.zero.magicshow.common.utils;

import android.content.Context;

/** Part of the MagicShow stand-in: the context the library is given at start. */
public final class MagicParams {
    public static Context context;
}
