package rings.uwity.show.util;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.data.AssetReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the bundled assets.
 */
public final class AssetUtil {
    /** The asset's text (UTF-8), or null when it cannot be read. */
    public static String readAsset(String path) {
        return AssetReader.readAsset(App.getContext(), path);
    }

    /** Copies the asset into the file destPath; returns whether it worked. */
    public static boolean copyAsset(String path, String destPath) {
        File parent = new File(destPath).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = App.getContext().getAssets().open(path);
             OutputStream out = new FileOutputStream(destPath)) {
            FileUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
