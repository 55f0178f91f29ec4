package com.zero.magicshow.core.filter.utils;

/**
 * Part of the MagicShow stand-in (the GPU filter library is not served): the filter types that
 * the app lists.
 */
public enum MagicFilterType {
    NONE,
    WARM,
    COOL,
    ANTIQUE,
    INKWELL,
    ROMANCE
}
