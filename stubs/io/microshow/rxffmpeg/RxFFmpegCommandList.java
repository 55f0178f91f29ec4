// Replacement for the RxFFmpeg library, which the registry does not serve: builds an ffmpeg argument list.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class RxFFmpegCommandList {
    private final List<String> args = new ArrayList<>();

    public RxFFmpegCommandList() {
        args.add("ffmpeg");
        args.add("-y");
    }

    public RxFFmpegCommandList append(String arg) {
        args.add(arg);
        return this;
    }

    public String[] build() {
        return args.toArray(new String[0]);
    }
}
