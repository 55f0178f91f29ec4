/*
 * When invoked, shows an exporting tip on the activity and then calls exportVideo.
 */
package rings.uwity.show.activity

class AdCloseCallBackAction(private val activity: EditRingVideoActivity) : (() -> Unit) {
    override fun invoke() {
        activity.apply {
            showTip("正在导出")
            exportVideo()
        }
    }
}
