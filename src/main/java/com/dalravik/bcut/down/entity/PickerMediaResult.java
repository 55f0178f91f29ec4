package com.dalravik.bcut.down.entity;

import java.util.ArrayList;

/**
 * The picker's answer: whether something was picked, what, and the request code the caller gave.
 */
public class PickerMediaResult {
    private final boolean picker;
    private final ArrayList<MediaModel> resultData;
    private final int requestCode;

    public PickerMediaResult(boolean picker, ArrayList<MediaModel> resultData, int requestCode) {
        this.picker = picker;
        this.resultData = resultData;
        this.requestCode = requestCode;
    }

    public boolean isPicker() {
        return picker;
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** The first picked item (call only when isPicker()). */
    public MediaModel getFirst() {
        return resultData.get(0);
    }

    public String getFirstPath() {
        return getFirst().getPath();
    }
}
