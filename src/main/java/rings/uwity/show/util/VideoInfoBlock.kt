package rings.uwity.show.util

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dalravik.bcut.down.App
import java.util.HashMap

internal class VideoInfoBlock(
    private val videoPath: String,
    private val onOpened: (MediaMetadataRetriever) -> Unit
) :
    () -> Unit {

    override fun invoke() {
        val retriever = MediaMetadataRetriever()
        try {
            if (videoPath.startsWith("http:") || videoPath.startsWith("https:")) {
                retriever.setDataSource(videoPath, HashMap<String, String>())
            } else {
                retriever.setDataSource(App.getContext(), Uri.parse(videoPath))
            }
            onOpened.invoke(retriever)
        } finally {
            retriever.release()
        }
    }
}
