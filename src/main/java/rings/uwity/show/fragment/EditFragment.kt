/*
 * Trims a local video to a section the user picks on a crop seek bar and hands the trimmed file
 * back to the owning EditRingVideoActivity. initViews loads the video into the bar and wires the
 * close and confirm buttons. Confirming sends both slider positions to cutVideo, which runs the
 * clip through EpEditor and reports the result on the UI thread.
 */
package rings.uwity.show.fragment

import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import android.net.Uri
import com.dalravik.bcut.down.R
import kotlinx.android.synthetic.main.fragment_edit.*
import org.jetbrains.anko.support.v4.toast
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.data.FileNameUtils
import rings.uwity.show.activity.EditRingVideoActivity
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.util.PlayerUtils

class EditFragment(private val ringActivity: EditRingVideoActivity, private val mediaPath: String) :
    BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit
    }


    override fun initViews() {
        loadVideo(mediaPath)
        qib_close_edit.setOnClickListener {
            ringActivity.closeEditPanel()
        }
        qib_sure_edit.setOnClickListener {
            // The slider values are divided by 1000f, so they are treated as milliseconds: a left
            // slider value of 2500 becomes a start of 2.5 seconds.
            cutVideo(
                video_crop_seek_bar.leftSlideSecond / 1000f, video_crop_seek_bar.rightSlideSecond / 1000f
            )
        }
    }

    private fun loadVideo(videoPath: String, refresh: Boolean = false) {
        video_crop_seek_bar.refreshView()
        video_crop_seek_bar.setVideoUri(Uri.parse(videoPath))
        val duration = PlayerUtils.getAudioDuration(videoPath)
        video_crop_seek_bar.setCropMaxInterval(duration)
        if (refresh) video_crop_seek_bar.invalidate()
        tv_end_time.text = PlayerUtils.formatMmSs(duration)
        video_crop_seek_bar.setOnSectionChange { _, _ ->
            val leftSlideSecond = video_crop_seek_bar.leftSlideSecond
            val rightSlideSecond = video_crop_seek_bar.rightSlideSecond
            // Positions outside the video's length are ignored, and both time labels keep their
            // last values.
            if (leftSlideSecond >= duration || rightSlideSecond <= 0 || rightSlideSecond > duration) return@setOnSectionChange
            tv_start_time.text = PlayerUtils.formatMmSs(leftSlideSecond)
            tv_end_time.text = PlayerUtils.formatMmSs(rightSlideSecond)
        }
    }

    fun cutVideo(startSeconds: Float, endSeconds: Float) {
        showLoadingWithMessage("")
        val path = App.getInstance().cachePath
        val id = FileNameUtils.createFileName()
        // The output keeps the source's extension with its dot, so for a.mp4 it is .mp4.
        val extension = mediaPath.substring(mediaPath.lastIndexOf("."))
        val outputPath = "${path}/vid_$id${extension}"
        val video = EpVideo(mediaPath)
        // second argument is the clip length, not the end position
        video.clip(startSeconds, endSeconds - startSeconds)
        EpEditor.exec(video, EpEditor.OutputOption(outputPath), object : OnEditorListener {
            override fun onSuccess() {
                // The editor's callbacks switch to the UI thread before the dialog is dismissed
                // and the activity is given the new file.
                requireActivity().runOnUiThread {
                    dismissLoadingDialog()
                    ringActivity.onVideoEdited(outputPath)
                }
            }

            override fun onProgress(progress: Float) {
            }

            override fun onFailure() {
                requireActivity().runOnUiThread {
                    toast("裁剪失败~")
                    dismissLoadingDialog()
                }
            }
        })
    }
}
