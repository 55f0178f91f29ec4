package rings.uwity.show.config;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.data.FileNameUtils;

/**
 * This program's fixed values for the backend, and the optional cache set-up at start.
 */
public final class AppConstants {
    /** The app id sent with every backend request. */
    public static String appId = "ringshow";
    /** Whether the launcher prepares the cache folder at a cold start. */
    public static boolean enableCache = false;

    /** Creates the cache folder if it is missing. */
    public static void initCache() {
        FileNameUtils.ensureDir(App.getInstance().getCachePath());
    }
}
