package com.zero.magicshow.common.utils;

import com.zero.magicshow.core.filter.utils.MagicFilterType;

/** Part of the MagicShow stand-in: the filters offered, in list order. */
public final class Constants {
    public static final MagicFilterType[] FILTER_TYPES = MagicFilterType.values();
}
