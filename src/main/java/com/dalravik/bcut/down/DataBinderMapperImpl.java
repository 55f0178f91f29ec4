/*
 * Data-binding mapper for the app module that registers no layouts of its own and hands lookups to
 * the two dependency mappers returned by a().
 */
package com.dalravik.bcut.down;

import android.util.SparseIntArray;

import androidx.databinding.c;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends c {
    static {
        new SparseIntArray(0);
    }

    @Override // androidx.databinding.c
    public List<c> a() {
        // The initial capacity of 2 matches the two mappers added below.
        ArrayList arrayList = new ArrayList(2);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        arrayList.add(new com.chad.library.DataBinderMapperImpl());
        return arrayList;
    }
}
