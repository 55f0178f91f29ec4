/*
 * Carries one media file's path, name, formatted play time and kind between the picker and the
 * screens, and travels in intents as a Parcelable. The four-argument constructor leaves durationMs
 * and lastModifed at 0, while the six-argument one, also used by the parcel reader, sets them as
 * well. Equality and hashing use only path, name, duration and flag, so two items for the same
 * file that differ only in change time are equal.
 */
package com.dalravik.bcut.down.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One picked media file. flag: 0 image, 1 audio, 2 video (as MediaPickerAdapter shows them);
 * duration is the formatted play time, durationMs the same in milliseconds; lastModifed is the
 * file's change time in milliseconds.
 */
public class MediaModel implements Parcelable {
    private final String path;
    private final String name;
    private final String duration;
    private final int flag;
    private long durationMs;
    private long lastModifed;

    public MediaModel(String path, String name, String duration, int flag) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.flag = flag;
    }

    public MediaModel(String path, String name, String duration, int flag, long durationMs, long lastModifed) {
        this(path, name, duration, flag);
        this.durationMs = durationMs;
        this.lastModifed = lastModifed;
    }

    protected MediaModel(Parcel in) {
        // Reads the fields in the order writeToParcel writes them: three strings, an int and two
        // longs. Changing one side without the other shifts every later field.
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readLong(), in.readLong());
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public int getFlag() {
        return flag;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getLastModifed() {
        return lastModifed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaModel)) return false;
        MediaModel that = (MediaModel) o;
        return flag == that.flag && Objects.equals(path, that.path) && Objects.equals(name, that.name)
                && Objects.equals(duration, that.duration);
    }

    /**
     * Uses the same four fields as equals, so equal items hash alike, as HashSet lookups and
     * contains need.
     */
    @Override
    public int hashCode() {
        return Objects.hash(path, name, duration, flag);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeInt(flag);
        dest.writeLong(durationMs);
        dest.writeLong(lastModifed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds items through this static CREATOR field, for example when a list is read
     * back with getParcelableArrayListExtra.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };
}
