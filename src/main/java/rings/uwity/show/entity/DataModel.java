/*
 * Stores a playable item (title, path, play flag, play count, singer) as a LitePal row, and the
 * item can also be written with Java serialization.
 */
package rings.uwity.show.entity;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class DataModel extends LitePalSupport implements Serializable {
    public String title;
    public String path;
    public boolean isPlay;
    public String playerCount;//播放次数
    public String singer;//歌手

    public DataModel() {
    }

    /**
     * Leaves playerCount and singer null.
     */
    public DataModel(String title, String path, boolean isPlay) {
        this.title = title;
        this.path = path;
        this.isPlay = isPlay;
    }

}
