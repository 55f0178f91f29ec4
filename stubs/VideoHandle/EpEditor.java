// Replacement for the EpMedia library (package VideoHandle), which the registry does not serve:
// builds ffmpeg commands and runs Debian's ffmpeg (found on PATH) as a process. Like the original,
// every call runs synchronously and calls the listener on the calling thread.
package VideoHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds ffmpeg argument lists for trimming, merging, remixing sound and changing speed, then runs
 * ffmpeg as a child process. Each public call first probes its inputs with ffprobe for length,
 * first video size, frame rate and sound, and uses the probed or clipped length as the expected
 * output length. run turns each "time=" line of ffmpeg's output into a progress fraction of that
 * length and ends with onSuccess or onFailure depending on the exit code.
 */
public class EpEditor {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    public enum PTS { ALL }

    public static class OutputOption {
        final String outPath;
        int width;
        int height;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /** Trims (EpVideo.clip) and, if a size is set, scales one video into the output path. */
    public static void exec(EpVideo video, OutputOption option, OnEditorListener listener) {
        Probe probe = Probe.of(video.path);
        List<String> args = command();
        addInput(args, video);
        if (option.width > 0 && option.height > 0) {
            args.addAll(Arrays.asList("-vf", "scale=" + even(option.width) + ":" + even(option.height)
                    + ",setsar=1,format=yuv420p", "-c:a", "copy"));
        } else {
            args.addAll(Arrays.asList("-c", "copy"));
        }
        args.add(option.outPath);
        run(args, clipped(video, probe.durationUs), listener);
    }

    /** Concatenates the videos, each scaled and padded to the output size (default: the first one's). */
    public static void merge(List<EpVideo> videos, OutputOption option, OnEditorListener listener) {
        List<String> args = command();
        List<Probe> probes = new ArrayList<>();
        long totalUs = 0;
        boolean allAudio = true;
        for (EpVideo v : videos) {
            Probe p = Probe.of(v.path);
            probes.add(p);
            totalUs += clipped(v, p.durationUs);
            allAudio &= p.hasAudio;
            addInput(args, v);
        }
        int w = even(option.width > 0 ? option.width : probes.get(0).width);
        int h = even(option.height > 0 ? option.height : probes.get(0).height);
        // one frame rate for all parts, else concat's output timing makes the encoder duplicate frames
        String fps = probes.get(0).frameRate != null ? probes.get(0).frameRate : "30";
        StringBuilder filter = new StringBuilder();
        StringBuilder concatInputs = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            filter.append("[").append(i).append(":v]scale=").append(w).append(":").append(h)
                    .append(":force_original_aspect_ratio=decrease,pad=").append(w).append(":").append(h)
                    .append(":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=").append(fps).append(",format=yuv420p[v").append(i).append("];");
            concatInputs.append("[v").append(i).append("]");
            if (allAudio) {
                filter.append("[").append(i).append(":a]aformat=sample_rates=44100:channel_layouts=stereo[a")
                        .append(i).append("];");
                concatInputs.append("[a").append(i).append("]");
            }
        }
        filter.append(concatInputs).append("concat=n=").append(videos.size()).append(":v=1:a=")
                .append(allAudio ? "1[outv][outa]" : "0[outv]");
        args.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[outv]"));
        if (allAudio) args.addAll(Arrays.asList("-map", "[outa]"));
        args.add(option.outPath);
        run(args, totalUs, listener);
    }

    /**
     * Gives the video a new sound: its own track at videoVolume mixed with the music at
     * musicVolume, for the length of the video. The picture is copied.
     */
    public static void music(String videoIn, String musicIn, String out, float videoVolume, float musicVolume,
                             OnEditorListener listener) {
        Probe probe = Probe.of(videoIn);
        List<String> args = command();
        args.addAll(Arrays.asList("-i", videoIn, "-i", musicIn, "-filter_complex"));
        if (probe.hasAudio) {
            args.add("[0:a]volume=" + num(videoVolume) + "[a0];[1:a]volume=" + num(musicVolume)
                    + "[a1];[a0][a1]amix=inputs=2:duration=first:normalize=0[aout]");
        } else {
            args.add("[1:a]volume=" + num(musicVolume) + ",apad[aout]");
            args.add("-shortest");
        }
        args.addAll(Arrays.asList("-map", "0:v:0", "-map", "[aout]", "-c:v", "copy", "-c:a", "aac", out));
        run(args, probe.durationUs, listener);
    }

    /** Plays the video (and its sound) times faster: setpts for the picture, atempo for the sound. */
    public static void changePTS(String in, String out, float times, PTS pts, OnEditorListener listener) {
        // The pts argument is ignored here, and PTS has only ALL: picture and sound, when the
        // input has sound, are always both sped up. In EpMedia, PTS also has VIDEO and AUDIO,
        // which speed up only that stream.
        Probe probe = Probe.of(in);
        List<String> args = command();
        args.addAll(Arrays.asList("-i", in, "-filter:v", "setpts=PTS/" + num(times) + ",format=yuv420p"));
        if (probe.hasAudio) {
            args.addAll(Arrays.asList("-filter:a", atempo(times)));
        }
        args.add(out);
        run(args, probe.durationUs > 0 ? (long) (probe.durationUs / times) : -1, listener);
    }

    // atempo takes 0.5..100 per filter, so slower rates are chained.
    private static String atempo(float times) {
        StringBuilder sb = new StringBuilder();
        double t = times;
        while (t < 0.5) {
            sb.append("atempo=0.5,");
            t /= 0.5;
        }
        return sb.append("atempo=").append(num(t)).toString();
    }

    private static List<String> command() {
        return new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-hide_banner"));
    }

    private static void addInput(List<String> args, EpVideo v) {
        if (v.clipStart >= 0 && v.clipDuration > 0) {
            args.addAll(Arrays.asList("-ss", num(v.clipStart), "-t", num(v.clipDuration)));
        }
        args.addAll(Arrays.asList("-i", v.path));
    }

    private static long clipped(EpVideo v, long durationUs) {
        if (v.clipDuration > 0) {
            long clipUs = (long) (v.clipDuration * 1_000_000);
            return durationUs > 0 ? Math.min(clipUs, durationUs) : clipUs;
        }
        return durationUs;
    }

    private static int even(int n) {
        return Math.max(2, n / 2 * 2);
    }

    private static String num(double v) {
        return String.format(Locale.US, "%.4f", v);
    }

    private static void run(List<String> args, long totalUs, OnEditorListener listener) {
        ArrayDeque<String> lastLines = new ArrayDeque<>();
        int exit;
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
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
                    lastLines.addLast(text);
                    if (lastLines.size() > 8) lastLines.removeFirst();
                    Matcher m = TIME.matcher(text);
                    if (m.find() && totalUs > 0) {
                        long timeUs = (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                                + Double.parseDouble(m.group(3))) * 1_000_000);
                        listener.onProgress(Math.min(1f, (float) timeUs / totalUs));
                    }
                }
            }
            exit = process.waitFor();
        } catch (IOException | InterruptedException e) {
            System.err.println("EpEditor: " + e);
            listener.onFailure();
            return;
        }
        if (exit == 0) {
            listener.onProgress(1f);
            listener.onSuccess();
        } else {
            System.err.println("EpEditor: ffmpeg exit " + exit + " for " + args + "\n" + String.join("\n", lastLines));
            listener.onFailure();
        }
    }

    /** What ffprobe tells about an input: length, first video size and frame rate, whether it has sound. */
    private static final class Probe {
        long durationUs = -1;
        int width;
        int height;
        boolean hasAudio;
        String frameRate;

        static Probe of(String path) {
            Probe p = new Probe();
            try {
                Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                        "format=duration:stream=codec_type,width,height,r_frame_rate", "-of", "default=nw=1", path)
                        .redirectErrorStream(true).start();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        int eq = line.indexOf('=');
                        if (eq < 0) continue;
                        String key = line.substring(0, eq);
                        String value = line.substring(eq + 1).trim();
                        try {
                            if (key.equals("codec_type") && value.equals("audio")) p.hasAudio = true;
                            else if (key.equals("width") && p.width == 0) p.width = Integer.parseInt(value);
                            else if (key.equals("height") && p.height == 0) p.height = Integer.parseInt(value);
                            else if (key.equals("r_frame_rate") && p.frameRate == null && !value.startsWith("0/")) p.frameRate = value;
                            else if (key.equals("duration")) p.durationUs = (long) (Double.parseDouble(value) * 1_000_000);
                        } catch (NumberFormatException ignored) {
                            // "N/A"
                        }
                    }
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                System.err.println("EpEditor: ffprobe " + path + ": " + e);
            }
            return p;
        }
    }
}
