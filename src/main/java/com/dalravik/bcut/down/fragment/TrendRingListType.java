package com.dalravik.bcut.down.fragment;

import com.dalravik.bcut.down.entity.RingEntity;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * This subclass lets Gson see the element type that erasure would remove.
 */
public final class TrendRingListType extends TypeToken<List<? extends RingEntity>> {
    TrendRingListType() {}
}
