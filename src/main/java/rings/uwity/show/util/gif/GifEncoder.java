/*
 * Builds an animated GIF file from a list of pictures. encode sizes the canvas and writes the
 * header with a fixed 3-3-2 colour palette. For each picture it can load, it calls fit to draw the
 * picture onto a black frame, then writeFrame to quantise it and store it LZW-compressed.
 * writeShort and put are the shared low-level writers; put keeps its partly filled byte in a
 * two-element array that lzw threads through every call. A trailer byte closes the file after the
 * last frame.
 */
package rings.uwity.show.util.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.data.FileNameUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rings.uwity.show.entity.GifPicModel;
import rings.uwity.show.util.ImageUtils;

/**
 * Writes an animated GIF (GIF89a, one 256-colour palette, LZW-compressed frames) from pictures.
 */
public final class GifEncoder {
    /**
     * Longest side, in pixels, of the output: larger canvases are scaled down to it and smaller
     * ones keep their size.
     */
    private static final int MAX_SIDE = 480;

    /**
     * Each frame is the picture at GifPicModel.path, fitted into the size of canvasSize, turned by
     * rotation degrees and mirrored when mirror is set; frames follow each other delayMs apart, in
     * reverse order when reverse is set, looping forever. The file goes into outDir (the pictures
     * folder when null). Returns its path, or null when no frame could be read or written.
     */
    public static String encode(Bitmap canvasSize, float rotation, boolean mirror, String outDir, int delayMs,
                                boolean reverse, List<GifPicModel> frames) {
        // Example: a 1080x1920 canvas gives scale 480/1920 = 0.25 and a 270x480 GIF, while a
        // 300x200 canvas keeps scale 1. Math.max(1, …) keeps both sides at least 1, so every frame
        // has a first pixel for lzw to start from.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(canvasSize.getWidth(), canvasSize.getHeight()));
        int width = Math.max(1, Math.round(canvasSize.getWidth() * scale));
        int height = Math.max(1, Math.round(canvasSize.getHeight() * scale));
        // Reversing a copy leaves the caller's list in its own order.
        List<GifPicModel> order = new ArrayList<>(frames);
        if (reverse) {
            Collections.reverse(order);
        }
        String path = (outDir != null ? outDir : App.getInstance().getPicturePath()) + "/GIF_" + FileNameUtils.createFileName() + ".gif";
        try (OutputStream out = new FileOutputStream(path)) {
            writeHeader(out, width, height);
            int written = 0;
            for (GifPicModel model : order) {
                Bitmap picture = ImageUtils.loadRotatedBitmap(model.getPath());
                if (picture == null) {
                    continue;
                }
                writeFrame(out, fit(picture, width, height, rotation, mirror), delayMs);
                written++;
            }
            // The trailer is written even when no frame was written; in that case the file is
            // deleted right after.
            out.write(0x3B);
            if (written == 0) {
                FileNameUtils.deleteFile(path);
                return null;
            }
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            FileNameUtils.deleteFile(path);
            return null;
        }
    }

    /**
     * The picture keeps its aspect ratio: s is the smaller of the two side ratios, so the whole
     * picture fits and the rest stays black. Example: 960x540 into 270x480 gives s = min(0.28125,
     * 0.889) = 0.28125, a 270x151.875 image moved down about 164 pixels to centre it.
     */
    private static Bitmap fit(Bitmap picture, int width, int height, float rotation, boolean mirror) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xFF000000);
        Matrix matrix = new Matrix();
        float s = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
        // Mirroring scales x by -s, which flips the image into negative x; the next translate by
        // its scaled width brings it back before centring.
        matrix.postScale(mirror ? -s : s, s, 0, 0);
        matrix.postTranslate(mirror ? picture.getWidth() * s : 0, 0);
        matrix.postTranslate((width - picture.getWidth() * s) / 2f, (height - picture.getHeight() * s) / 2f);
        // Rotation comes last, about the frame's centre, so at angles other than multiples of 180
        // parts of the picture can fall outside the frame.
        matrix.postRotate(rotation, width / 2f, height / 2f);
        canvas.drawBitmap(picture, matrix, null);
        return frame;
    }

    /**
     * GIF stores its sizes and delays as little-endian 16-bit values, low byte first.
     */
    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void writeHeader(OutputStream out, int width, int height) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, width);
        writeShort(out, height);
        // The packed bits also set an 8-bit colour resolution and size code 7, meaning 2^(7+1) =
        // 256 entries.
        out.write(0xF7); // global palette of 256 colours
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) { // 3-3-2 bits of red, green, blue
            // Each channel level is stretched to 0..255: red level 7 gives 255 and level 3 gives
            // 109, while blue has only four levels (0, 85, 170, 255).
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        // Application extension with an 11-byte identifier; this identifier is the one GIF readers
        // check for the loop count.
        out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // Sub-block of 3 bytes: sub-id 1, then loop count 0 stored low byte first, then the block
        // terminator.
        out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00}); // loop forever
    }

    private static void writeFrame(OutputStream out, Bitmap frame, int delayMs) throws IOException {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] pixels = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // The index is the top 3 bits of red, the top 3 of green and the top 2 of blue,
            // matching the palette order. White gives 7<<5 | 7<<2 | 3 = 255 and pure red gives
            // 224, whose palette entries are (255,255,255) and (255,0,0). Alpha is dropped, since
            // fit has already drawn onto black.
            pixels[i] = (byte) ((((c >> 16) & 0xFF) >> 5) << 5 | (((c >> 8) & 0xFF) >> 5) << 2 | ((c & 0xFF) >> 6));
        }
        // Graphic control extension of 4 bytes; flags 0 mean no transparency and no disposal
        // method.
        out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
        // GIF delays are in hundredths of a second: 150 ms gives 15, and anything under 10 ms
        // gives 0.
        writeShort(out, delayMs / 10);
        out.write(0);
        out.write(0);
        // Image descriptor covering the whole canvas from (0,0); the flags byte after it means no
        // local palette and no interlace.
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, w);
        writeShort(out, h);
        out.write(0);
        // Minimum code size 8, which makes lzw's clear and end codes 256 and 257.
        out.write(8);
        byte[] data = lzw(pixels);
        // Data goes out in sub-blocks of at most 255 bytes, each led by its length: 600 bytes
        // become blocks of 255, 255 and 90. The 0 after them ends the image.
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            out.write(n);
            out.write(data, i, n);
        }
        out.write(0);
    }

    /** GIF's variable-width LZW with 8-bit symbols (clear 256, end 257), bits packed low first. */
    private static byte[] lzw(byte[] pixels) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int[] acc = {0, 0}; // bit buffer, bit count
        int codeSize = 9;
        int next = 258;
        // Maps a known string to its code, keyed as the string's code shifted left 8 bits plus the
        // next pixel.
        Map<Integer, Integer> dict = new HashMap<>();
        put(bytes, acc, 256, codeSize);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            int key = (prefix << 8) | c;
            Integer code = dict.get(key);
            // While the extended string is known, it becomes the new prefix and nothing is
            // emitted.
            if (code != null) {
                prefix = code;
                continue;
            }
            put(bytes, acc, prefix, codeSize);
            if (next < 4096) {
                dict.put(key, next++);
                // The width grows once next passes the current limit. At 9 bits, code 512 is still
                // assigned at 9 bits, and the width turns to 10 when next becomes 513; 12 bits is
                // the cap.
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // Once all 4096 codes are used, a clear code at the current width resets the table
                // and the width to their starting state.
                put(bytes, acc, 256, codeSize);
                dict.clear();
                next = 258;
                codeSize = 9;
            }
            prefix = c;
        }
        put(bytes, acc, prefix, codeSize);
        // The reader adds one more entry on reading that last code, which may widen the end code.
        if (next < 4096 && next + 1 > (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        put(bytes, acc, 257, codeSize);
        // The remaining bits, fewer than 8, fill the low end of one final byte.
        if (acc[1] > 0) {
            bytes.write(acc[0] & 0xFF);
        }
        return bytes.toByteArray();
    }

    private static void put(ByteArrayOutputStream bytes, int[] acc, int code, int size) {
        // New codes go above the bits already held. At most 7 bits remain after each flush, so 7 +
        // 12 bits always fit in the int.
        acc[0] |= code << acc[1];
        acc[1] += size;
        while (acc[1] >= 8) {
            bytes.write(acc[0] & 0xFF);
            acc[0] >>>= 8;
            acc[1] -= 8;
        }
    }
}
