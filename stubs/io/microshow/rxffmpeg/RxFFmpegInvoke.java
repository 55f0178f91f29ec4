// Replacement for the RxFFmpeg library, which the registry does not serve: runs Debian's ffmpeg
// (found on PATH) as a process instead of loading a native library.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    private volatile boolean debug;
    private Scheduler mainThread;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Runs the command on an io thread; progress, finish, cancel and error reach the subscriber on
     * the main looper. Disposing the subscriber stops the ffmpeg process.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> run(command, emitter), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(mainThread());
    }

    private synchronized Scheduler mainThread() {
        if (mainThread == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            mainThread = Schedulers.from(handler::post);
        }
        return mainThread;
    }

    private void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) {
        List<String> args = new ArrayList<>(Arrays.asList(command));
        // ffmpeg runs here as a separate process, not through RxFFmpeg's native library. The
        // -nostdin flag keeps it from reading standard input, and -hide_banner leaves the build
        // banner out of the lines parsed below.
        args.addAll(1, Arrays.asList("-nostdin", "-hide_banner"));
        long limitUs = -1;
        // Progress is worked out here from ffmpeg's printed Duration and time= lines. A -t value
        // in plain seconds caps the total. For example, -t 5.5 gives 5,500,000 µs, and on a 60 s
        // input the total becomes 5,500,000. A -t in hh:mm:ss form fails to parse and is skipped.
        for (int i = 1; i + 1 < args.size(); i++) {
            if (args.get(i).equals("-t")) {
                try {
                    limitUs = (long) (Double.parseDouble(args.get(i + 1)) * 1_000_000);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Process process;
        try {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
        } catch (IOException e) {
            emitter.onError(e);
            return;
        }
        // Disposing the subscription destroys the process. That closes its output stream, so the
        // read loop below ends through the caught IOException.
        emitter.setCancellable(process::destroy);

        ArrayDeque<String> lastLines = new ArrayDeque<>();
        long totalUs = -1;
        try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\n' && c != '\r') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) continue;
                String text = line.toString();
                line.setLength(0);
                if (debug) System.out.println("ffmpeg: " + text);
                lastLines.addLast(text);
                if (lastLines.size() > 8) lastLines.removeFirst();
                Matcher m = DURATION.matcher(text);
                if (totalUs < 0 && m.find()) {
                    totalUs = micros(m);
                    if (limitUs > 0 && limitUs < totalUs) totalUs = limitUs;
                }
                m = TIME.matcher(text);
                if (m.find() && !emitter.isCancelled()) {
                    long timeUs = micros(m);
                    int percent = totalUs > 0 ? (int) Math.min(100, timeUs * 100 / totalUs) : 0;
                    emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_RUNNING, percent, timeUs));
                }
            }
        } catch (IOException ignored) {
            // the stream closes when the process is destroyed
        }

        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return;
        }
        if (emitter.isCancelled()) return;
        if (exit == 0) {
            emitter.onComplete();
        } else if (exit == 255 || exit == 130 || exit == 137 || exit == 143) {
            // ffmpeg ended by a signal (it exits 255 after SIGINT/SIGTERM)
            emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_CANCEL, 0, 0));
            emitter.onComplete();
        } else {
            emitter.onError(new RuntimeException("ffmpeg exit " + exit + ": " + String.join("\n", lastLines)));
        }
    }

    private static long micros(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1_000_000);
    }
}
