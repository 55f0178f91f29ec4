package com.doris.media.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of the doris picker's preview replacement (the library is not served and the audio
 * cutter's own picker has no preview): which video to play.
 */
public class MediaPickerPreviewParameter implements Parcelable {
    private String path = "";

    public MediaPickerPreviewParameter() {
    }

    protected MediaPickerPreviewParameter(Parcel in) {
        path = in.readString();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaPickerPreviewParameter> CREATOR = new Creator<MediaPickerPreviewParameter>() {
        @Override
        public MediaPickerPreviewParameter createFromParcel(Parcel in) {
            return new MediaPickerPreviewParameter(in);
        }

        @Override
        public MediaPickerPreviewParameter[] newArray(int size) {
            return new MediaPickerPreviewParameter[size];
        }
    };
}
