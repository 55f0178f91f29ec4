package com.dalravik.bcut.down;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The host's MediaPlayer as a device has it: prepare() reports "prepared" through the main
 * looper, so a listener set right after prepare() still hears it, and every source has the
 * duration that ffprobe reads from the real file (or URL). Use with
 * {@code @Config(shadows = DeviceMediaPlayer.class)} and call {@link #install()}.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    public static void install() {
        // A DataSource keeps its path or URL in a private field and has no toString of it.
        setMediaInfoProvider(source -> new MediaInfo(probeMillis(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    @Implementation
    @Override
    protected void prepare() {
        boolean heard = getOnPreparedListener() != null;
        super.prepare();
        if (!heard) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getOnPreparedListener() != null) {
                    invokePreparedListener();
                }
            });
        }
    }

    /** Duration in milliseconds as ffprobe reads it. */
    public static int probeMillis(String source) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", source).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                p.waitFor();
                return (int) Math.round(Double.parseDouble(line.trim()) * 1000);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            throw new AssertionError("ffprobe failed on " + source, e);
        }
    }

    /** The file decoded to mono 16-bit samples at 8000 Hz. */
    public static short[] samples(String path) throws IOException {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-ac", "1", "-ar", "8000", "-").start();
        ShortBuffer buffer = ByteBuffer.wrap(p.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] out = new short[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    /** The pitch of a pure tone in samples at 8000 Hz, from its zero crossings. */
    public static double hertz(short[] samples) {
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        }
        return crossings * 8000.0 / samples.length / 2;
    }

    /** The saved tone lasts 4 s, starts at full volume (no fade-in) and fades out over its last second. */
    public static void assertFadesOutOnlyOver4Seconds(String path) throws IOException {
        short[] out = samples(path);
        assertEquals(32000, out.length, 800);
        double middle = rms(out, 12000, 12800);
        assertTrue(middle > 1000);
        assertTrue(rms(out, 400, 1200) * 2 > middle);
        assertTrue(rms(out, 30800, 31600) * 4 < middle);
    }

    public static double rms(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += samples[i] * (double) samples[i];
        return Math.sqrt(sum / (to - from));
    }

    /** Makes a sine tone of the given length with ffmpeg (a video with testsrc when video is true). */
    public static File make(File file, double seconds, boolean video) {
        ProcessBuilder pb = video
                ? new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x284:rate=15",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p",
                "-shortest", file.getPath())
                : new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", String.valueOf(seconds), file.getPath());
        try {
            if (pb.inheritIO().start().waitFor() != 0) {
                throw new AssertionError("ffmpeg failed for " + file);
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
