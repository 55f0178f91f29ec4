package rings.uwity.show.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

internal class CoverFrameBlock(private val onFrame: (Bitmap) -> Unit) :
    (MediaMetadataRetriever) -> Unit {

    override fun invoke(retriever: MediaMetadataRetriever) {
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        if (duration != null) {
            val durationMs = duration.toLong()
            var i = 1
            while (i * 1000L < durationMs) {
                val frame = retriever.getFrameAtTime(
                    i * 1000L * 1000,
                    MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                )
                if (frame != null)
                    onFrame.invoke(frame)
                i++
            }
        }
    }
}
