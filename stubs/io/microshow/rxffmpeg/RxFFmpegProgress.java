// Replacement for the RxFFmpeg library, which the registry does not serve: one progress report of an ffmpeg run.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    public static final int STATE_RUNNING = 0;
    public static final int STATE_CANCEL = 1;

    /** STATE_RUNNING or STATE_CANCEL (ffmpeg stopped by a signal). */
    public final int state;
    /** Percent done, 0..100; 0 while the length of the output is not known. */
    public final int progress;
    /** Output time reached so far, in microseconds. */
    public final long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
