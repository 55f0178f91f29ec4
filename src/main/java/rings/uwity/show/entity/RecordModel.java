/*
 * Stores a media record as a LitePal row: a path, a type code and a creation time string. The
 * static add methods are the intended way to build one. Each stamps the current time as
 * "yyyy-MM-dd HH:mm" and sets the type, but none of them saves the row, so the caller must persist
 * it. isChecked is excluded from the table and only holds in-memory selection state.
 */
package rings.uwity.show.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class RecordModel extends LitePalSupport {
    public static final int PIC = 1;
    public static final int VIDEO = 0;
    public static final int AUDIO = 3;
    private String time;
    private String path;
    private int type;
    @Column(ignore = true)
    private boolean isChecked;

    public static RecordModel addAudio(String path) {
        return generateModel(path, AUDIO);
    }

    /**
     * GIFs get the PIC code, so type cannot tell them apart from still pictures.
     */
    public static RecordModel addGif(String path) {
        return generateModel(path, PIC);
    }

    public static RecordModel addPic(String path) {
        return generateModel(path, PIC);
    }

    public static RecordModel addVideo(String path) {
        return generateModel(path, VIDEO);
    }

    /**
     * Renders epoch milliseconds in the same minute-precision pattern that generateModel stores,
     * using the device's default time zone.
     */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(calendar.getTime());
    }

    private static RecordModel generateModel(String path, int type) {
        RecordModel model = new RecordModel();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = format.format(calendar.getTime());
        model.setTime(time);
        model.setPath(path);
        model.setType(type);
        return model;
    }

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }
}
