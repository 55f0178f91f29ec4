/*
 * Lets the user pick a playback speed for the video at mediaPath and exports a re-timed copy. The
 * speed view's callback rounds and stores the chosen value and updates the label. Confirming runs
 * exportVideo, which shows a loading dialog and writes a new file through EpEditor.changePTS. Once
 * the file is saved, it hands the new path back to the owning EditRingVideoActivity.
 */
package rings.uwity.show.fragment

import VideoHandle.EpEditor
import com.dalravik.bcut.down.R
import java.math.BigDecimal
import kotlinx.android.synthetic.main.fragment_speed.*
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.data.FileNameUtils
import rings.uwity.show.activity.EditRingVideoActivity
import rings.uwity.show.activity.MediaSaveActivity
import rings.uwity.show.base.BaseFragment

class SpeedFragment(
    private val ringActivity: EditRingVideoActivity,
    private val mediaPath: String
) : BaseFragment() {

    // The speed view starts at its first mark, 0.5x, as the label says.
    private var speed = 0.5f

    override fun getLayoutId(): Int {
        return R.layout.fragment_speed
    }

    override fun initViews() {
        qib_close_speed.setOnClickListener {
            ringActivity.closeEditPanel()
        }
        qib_sure_speed.setOnClickListener {
            exportVideo()
        }
        speed_view.setCallBack {
            // Going through the float's string form keeps its decimal digits before rounding to
            // one place half-up, so 0.75 becomes 0.8 and 1.25 becomes 1.3.
            speed = BigDecimal(it.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
            tv_data.text = "${speed}x"
        }
        tv_data.text = "0.5x"
    }

    private fun exportVideo() {
        showLoadingWithMessage("")
        val path = App.getContext().getVideoPath() + "/vid_" + FileNameUtils.createFileName() + ".mp4"

        EpEditor.changePTS(
            mediaPath, path, speed, EpEditor.PTS.ALL, ringActivity.createSaveCallback(path, object : MediaSaveActivity.SaveCallback {
                override fun onFailure() {
                    super.onFailure()
                    dismissLoadingDialog()
                }

                override fun success() {
                    dismissLoadingDialog()
                    ringActivity.onVideoEdited(path)
                }
            })
        )
    }
}
