/*
 * Built with chained calls such as new PickerMediaParameter().video().max(3), then parcelled into
 * the picker's intent. It tells the picker which kind of media to list, how many items may be
 * picked and how many grid columns to use. It also carries the items already picked and a request
 * code that comes back with the answer. Each setter changes this same object and returns it.
 */
package com.dalravik.bcut.down.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * What the media picker shows and allows. type: 1 image (the default, as the ring-show program's
 * plain PickerMediaParameter() means pictures), 2 video, anything else audio.
 */
public class PickerMediaParameter implements Parcelable {
    private int type = 1;
    private int max = 1;
    /**
     * No setter changes min, so it stays 1 here and after a parcel round trip.
     */
    private int min = 1;
    private int requestCode;
    /**
     * Starts as an empty list; pickerData() stores the caller's list itself, not a copy.
     */
    private ArrayList<MediaModel> pickerData = new ArrayList<>();
    /** Columns of the picker's grid (the ring-show screens ask for 1). */
    private int spanCount = 4;

    public PickerMediaParameter() {
    }

    /**
     * Reads in writeToParcel's order: four ints, the typed list, then spanCount. Both sides must
     * change together.
     */
    protected PickerMediaParameter(Parcel in) {
        type = in.readInt();
        max = in.readInt();
        min = in.readInt();
        requestCode = in.readInt();
        // Each picked item is rebuilt through MediaModel.CREATOR; a list written as null comes
        // back as null.
        pickerData = in.createTypedArrayList(MediaModel.CREATOR);
        spanCount = in.readInt();
    }

    public PickerMediaParameter audio() {
        type = 0;
        return this;
    }

    public PickerMediaParameter video() {
        type = 2;
        return this;
    }

    public PickerMediaParameter max(int max) {
        this.max = max;
        return this;
    }

    public PickerMediaParameter spanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public PickerMediaParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PickerMediaParameter pickerData(ArrayList<MediaModel> pickerData) {
        this.pickerData = pickerData;
        return this;
    }

    public int getType() {
        return type;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<MediaModel> getPickerData() {
        return pickerData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(max);
        dest.writeInt(min);
        dest.writeInt(requestCode);
        dest.writeTypedList(pickerData);
        dest.writeInt(spanCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PickerMediaParameter> CREATOR = new Creator<PickerMediaParameter>() {
        @Override
        public PickerMediaParameter createFromParcel(Parcel in) {
            return new PickerMediaParameter(in);
        }

        @Override
        public PickerMediaParameter[] newArray(int size) {
            return new PickerMediaParameter[size];
        }
    };
}
