/*
 * Lets the user pick an audio file, trim it to a range and mix it into the video at mediaPath,
 * then gives the new video to the host activity. The add button opens the picker; onMediaPicked
 * stores the pick, resets the range to the whole track and wires the CropView, whose callbacks
 * keep cropStart and cropEnd current. The confirm button runs cropAudio, which either mixes the
 * untouched file at once or first trims it through RxFFmpeg into an mp3 and mixes that. The
 * loading dialog shown before trimming stays up until mixAudioToVideo's save callback ends.
 * initViews must run before any click, because it sets up the lateinit picker launcher.
 */
package rings.uwity.show.fragment

import VideoHandle.EpEditor
import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.entity.PickerMediaResult
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import com.dalravik.bcut.down.App
import rings.uwity.show.activity.EditRingVideoActivity
import rings.uwity.show.activity.MediaSaveActivity
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.util.PlayerUtils
import rings.uwity.show.view.CropView

/**
 * 添加音乐
 */
class MixAudioToVideoFragment(private val ringActivity: EditRingVideoActivity, private val mediaPath: String) : BaseFragment() {

    /**
     * Null until a pick succeeds; cropAudio reads null as nothing to add and just closes the
     * panel.
     */
    private var selectedMedia: MediaModel? = null
    private lateinit var mediaPicker: ActivityResultLauncher<PickerMediaParameter>

    /**
     * The range is in milliseconds, reset to 0..durationMs on each pick.
     */
    private var cropStart: Long = 0
    private var cropEnd: Long = 0

    /**
     * Assigned only when a real trim starts, which is why onDestroyView checks isInitialized.
     */
    private lateinit var subscriber: RxFFmpegSubscriber


    private fun showMessage(view: View, s: String) {
        showErrorTip(view, s)
    }

    /**
     * 合成
     */
    private fun mixAudioToVideo(audioPath: String) {
        // Each call writes a new mp4 under the app's video path, named through
        // FileNameUtils.createFileName.
        var videoPath = App.getContext().getVideoPath() + "/vid_" + FileNameUtils.createFileName() + ".mp4"
        // The save callback is wrapped by the activity with the output path; both outcomes close
        // the progress dialog.
        EpEditor.music(mediaPath, audioPath, videoPath, 0f, 1f, ringActivity.createSaveCallback(videoPath, object : MediaSaveActivity.SaveCallback {
            override fun onFailure() {
                super.onFailure()
                dismissProgress()
            }

            override fun success() {
                dismissProgress()

                ringActivity.onVideoEdited(videoPath)
            }
        }))
    }

    // 刷新视图
    private fun refreshCropView() {
        requireView().findViewById<CropView>(R.id.crop_view).refreshView()
    }

    @SuppressLint("SetTextI18n")
    private fun onMediaPicked(result: PickerMediaResult) {
        if (result.isPicker) {
            selectedMedia = result.first
            requireView().findViewById<TextView>(R.id.tv_music_name).text = result.first.name

            cropStart = 0
            cropEnd = result.first.durationMs
            requireView().findViewById<TextView>(R.id.tv_end).text = PlayerUtils.formatMmSs(result.first.durationMs)
            requireView().findViewById<TextView>(R.id.tv_start).text = "00:00"

            val cropView = requireView().findViewById<CropView>(R.id.crop_view)
            cropView.visibility = View.VISIBLE
            // Posted so the refresh runs after the view has become visible and been laid out.
            cropView.post { refreshCropView() }
            // The listener is given the track length in milliseconds as its maximum and reports
            // start and end in the same unit.
            cropView.setListener(result.first.durationMs.toInt()) { start, end -> onCropRangeChanged(start, end) }
        }
    }

    private fun onCropRangeChanged(start: Int, end: Int) {
        cropStart = start.toLong()
        cropEnd = end.toLong()
        requireView().findViewById<TextView>(R.id.tv_start).text = PlayerUtils.formatMmSs(cropStart)
        requireView().findViewById<TextView>(R.id.tv_end).text = PlayerUtils.formatMmSs(cropEnd)
    }

    private fun onCloseClick(view: View) {
        ringActivity.closeEditPanel()
    }

    private fun onSureClick(view: View) {
        cropAudio()
    }

    private fun onAddClick(view: View) {
        mediaPicker.launch(PickerMediaParameter().spanCount(1).audio())
    }

    private fun cropAudio() {
        val selected = selectedMedia
        if (selected == null) {
            ringActivity.closeEditPanel()
            return
        }

        // Example: 1500 to 2400 ms gives 900, below the one-second minimum, so a toast shows and
        // nothing runs.
        val duration = cropEnd - cropStart
        if (duration < 1000) {
            Toast.makeText(requireActivity(), "裁剪的音频长度至少1秒", Toast.LENGTH_SHORT).show()
            return
        }

        // Equal only when the range still spans the whole track, so no trim is needed.
        if (duration == selected.durationMs) {
            // 直接使用整段音频
            showLoadingWithMessage("")

            mixAudioToVideo(selected.path)
            return
        }

        // 实际裁剪
        showLoadingWithMessage("裁剪中")


        // The trimmed copy goes to the app's music path as an mp3, named by
        // FileNameUtils.createFileName.
        val output = App.getContext().getMusicPath() + "/" + FileNameUtils.createFileName() + ".mp3"
        val cmdList = RxFFmpegCommandList()
        cmdList.append("-i")
        cmdList.append(selected.path)
        cmdList.append("-ss")
        // Integer division turns milliseconds into whole seconds: a range from 1500 to 4800 ms
        // becomes -ss 1 and -t 3.
        cmdList.append((cropStart / 1000).toString())
        cmdList.append("-t")
        cmdList.append(((cropEnd - cropStart) / 1000).toString())
        cmdList.append(output)

        // Kept in a field so that onDestroyView can dispose a trim still running.
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {


                // The loading dialog stays up here, and the mix's save callback closes it.
                startMixing(output)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Crop-progress: $progress")
            }

            override fun onCancel() {
                println("Crop-onCancel")
            }

            override fun onError(s: String) {
                dismissProgress()

                // The message is anchored to the top bar view of this panel.
                showMessage(requireView().findViewById(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdList.build()).subscribe(subscriber)
    }

    private fun startMixing(output: String?) {
        output?.let { mixAudioToVideo(it) }
    }

    private fun dismissProgress() {
        dismissLoadingDialog()
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {

        // Registered here because the launcher must exist before onAddClick can launch it.
        mediaPicker = registerForActivityResult(PickerMediaContract()) { result -> onMediaPicked(result) }

        requireView().findViewById<QMUIAlphaImageButton>(R.id.qib_close_speed).setOnClickListener { view -> onCloseClick(view) }

        requireView().findViewById<QMUIAlphaImageButton>(R.id.qib_sure_speed).setOnClickListener { view -> onSureClick(view) }

        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_add).setOnClickListener { view -> onAddClick(view) }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mix_audio_to_video
    }

    override fun onDestroyView() {
        // A crop still running ends with the panel, so it mixes nothing for a closed panel.
        if (::subscriber.isInitialized) subscriber.dispose()
        super.onDestroyView()
    }
}
