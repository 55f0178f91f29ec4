// Replacement for the EpMedia library (package VideoHandle), which the registry does not serve:
// one input video, optionally trimmed.
package VideoHandle;

public class EpVideo {
    final String path;
    float clipStart = -1;
    float clipDuration = -1;

    public EpVideo(String path) {
        this.path = path;
    }

    /** Keeps duration seconds starting at start seconds. */
    public EpVideo clip(float start, float duration) {
        this.clipStart = start;
        this.clipDuration = duration;
        return this;
    }
}
