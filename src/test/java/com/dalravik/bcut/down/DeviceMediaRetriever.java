package com.dalravik.bcut.down;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The host's MediaMetadataRetriever as a device has it: a local file's duration and video size are
 * what ffprobe reads from it. Use with {@code @Config(shadows = DeviceMediaRetriever.class)}.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaRetriever extends ShadowMediaMetadataRetriever {
    @Override
    public void setDataSource(DataSource dataSource) {
        // The path or URL sits in a private field of the DataSource, so it is read by reflection.
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        String path = source.startsWith("file://") ? source.substring(7) : source;
        if (path.startsWith("/")) {
            addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DeviceMediaPlayer.probeMillis(path)));
            try {
                // Only the first video stream is queried, and nw=1:nk=1 prints bare values: width
                // on one line, height on the next.
                Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                        "stream=width,height", "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String width = r.readLine();
                    String height = r.readLine();
                    // An audio-only file has no v:0 stream and prints nothing, so height is null
                    // and no size is added.
                    if (height != null) {
                        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width.trim());
                        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height.trim());
                    }
                }
                p.waitFor();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError("ffprobe failed on " + path, e);
            }
        }
        // The metadata above is keyed by this same DataSource object, so it belongs to the source
        // being set here.
        super.setDataSource(dataSource);
    }
}
