/*
 * Builds a target path from the URL's extension and the given title, then downloads it with RxHttp
 * tied to the activity's lifecycle. The outcome goes to a DownloadCallback on the main thread.
 */
package com.dalravik.bcut.down.data

import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.base.BaseActivity
import com.rxjava.rxlife.RxLife
import rxhttp.wrapper.param.RxHttp

/**
 * Downloads a file into the app's download folder, named after its title.
 */
class DownloadUtils {
    companion object {
        fun download(activity: BaseActivity, url: String, title: String, callback: DownloadCallback) {
            // The extension is the text after the last dot of the URL's last path segment:
            // "a/b/song.m4a" gives "m4a", and a segment with no dot falls back to "mp3".
            val extension = url.substringAfterLast('/').substringAfterLast('.', "mp3")
            val targetPath = "${App.getContext().downloadPath}/$title.$extension"
            RxHttp.get(url).asDownload(targetPath)
                .to(RxLife.asOnMain<String>(activity))
                .subscribe({ callback.onSuccess(it) }, { callback.onError() })
        }
    }
}
