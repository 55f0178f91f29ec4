package rings.uwity.show.util;

import com.dalravik.bcut.down.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bundled assets.
 */
public final class AssetUtil {
    /** The asset's text (UTF-8), or null when it cannot be read. */
    public static String readAsset(String path) {
        try (InputStream in = App.getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Copies the asset into the file destPath; returns whether it worked. */
    public static boolean copyAsset(String path, String destPath) {
        File parent = new File(destPath).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = App.getContext().getAssets().open(path);
             OutputStream out = new FileOutputStream(destPath)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
