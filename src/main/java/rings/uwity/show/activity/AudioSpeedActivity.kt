/*
 * Plays an audio file passed in as a MediaModel extra, lets the user choose a crop range, a pitch
 * shift in semitones and a tempo from a fixed list, and saves the result as an MP3 through FFmpeg.
 * init reads the extra, prepares the MediaPlayer, wires the buttons and sets up the crop view. The
 * crop view then reports each new range through onUpdateTime into cropStart and cropEnd, in
 * milliseconds. The save button checks the settings and calls requestAction. doAction runs the
 * pitch pass first when pitch changed, and that pass hands its output to the speed pass when a
 * tempo is also chosen. Each pass stores its subscriber in ffmpegSubscriber, which onDestroy
 * disposes.
 */
package rings.uwity.show.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.qmuiteam.qmui.arch.SwipeBackLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.ring_activity_speed.*
import com.dalravik.bcut.down.App
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.entity.RecordModel
import rings.uwity.show.util.PlayerUtils
import rings.uwity.show.view.CropView

/**
 *  audio speed activity
 */
@SuppressLint("SetTextI18n")
class AudioSpeedActivity :
    BaseActivity(), CropView.Listener {

    override fun getLayoutId() = R.layout.ring_activity_speed

    /**
     * Assigned only in init when the "data" extra exists; without it the activity finishes before
     * anything reads this.
     */
    private lateinit var mediaModel: MediaModel
    private val mediaPlayer = MediaPlayer()
    /**
     * Saved in onPause and sought back to in onResume.
     */
    private var playbackPosition = 0
    /**
     * Crop bounds in milliseconds; setupCropView sets cropEnd to the full duration, so the default
     * range is the whole file.
     */
    private var cropStart = 0
    private var cropEnd = 0
    private var pitchShift = 0 // pitch
    /**
     * Index 0 holds 0 and means no tempo change: save refuses when both speedIndex and pitchShift
     * are 0, and applyPitch only chains into applySpeed when speedIndex is nonzero.
     */
    private val speedOptions = arrayListOf<Any>(0, 0.5f, 0.75f, 1.5f, 2.0f)
    private var speedIndex = 0 // speed
    /**
     * Replaced by each pass, so it always refers to the most recently started FFmpeg job.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null

    override fun doAction() {
        super.doAction()
        // Runs after queued UI work; the pitch pass takes precedence and calls applySpeed itself
        // when needed.
        topBar.post {
            if (pitchShift != 0) {
                applyPitch()
            } else {
                applySpeed(null)
            }
        }
    }

    override fun init() {
        topBar.setTitle("音频变速")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.let {
            // Turns off swipe-back on the root SwipeBackLayout, if the first content child is one,
            // so a swipe does not close this screen.
            it.getChildAt(0).apply { if (this is SwipeBackLayout) setEnableSwipeBack(false) }
        }
        // setupPlayer must run before setupCropView, because onUpdateTime seeks the player.
        intent.getParcelableExtra<MediaModel>("data")?.apply {
            mediaModel = this
            setupPlayer()
            bindSpeedButtons()
            setupCropView(durationMs)
        } ?: run { finish() }
    }


    private fun bindSpeedButtons() {
        qib_reduce_speed.setOnClickListener {
            // Each end of speedOptions disables the matching button, e.g. reaching index 4 (2.0)
            // disables add, so the index stays within 0..4.
            speedIndex -= 1
            tv_speed_v.text = "x" + speedOptions[speedIndex]
            qib_add_speed.isEnabled = true
            if (speedIndex == 0) qib_reduce_speed.isEnabled = false
        }
        qib_add_speed.setOnClickListener {
            speedIndex += 1
            tv_speed_v.text = "x" + speedOptions[speedIndex]
            qib_reduce_speed.isEnabled = true
            if (speedIndex == speedOptions.size - 1) qib_add_speed.isEnabled = false
        }
        qib_reduce_tone.setOnClickListener {
            pitchShift -= 1
            // Buttons are disabled at each end, so pitchShift stays within -10..10.
            tv_tone_v.text = pitchShift.toString()
            qib_add_tone.isEnabled = true
            if (pitchShift == -10) qib_reduce_tone.isEnabled = false
        }
        qib_add_tone.setOnClickListener {
            pitchShift += 1
            tv_tone_v.text = pitchShift.toString()
            qib_reduce_tone.isEnabled = true
            if (pitchShift == 10) qib_add_tone.isEnabled = false
        }
    }

    private fun setupPlayer() {
        // reset allows a fresh data source; prepare is synchronous and blocks until the file is
        // ready.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        mediaPlayer.setOnCompletionListener {
            qib_play.setImageResource(R.mipmap.ic_play)
        }
        tv_title.text = mediaModel.name
        qib_play.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.icon_play1)
                mediaPlayer.pause()
            } else {
                qib_play.setImageResource(R.mipmap.icon_pause1)
                mediaPlayer.start()
            }
        }
        qib_save.setOnClickListener {
            // Both values at 0 mean nothing would change, so no FFmpeg pass is started.
            if (pitchShift == 0 && speedIndex == 0) {
                showWarningTip(topBar, "未改变，无需保存")
                return@setOnClickListener
            }
            // The crop bounds are in milliseconds and start as the whole file. A span under one
            // second is rejected.
            if (cropEnd - cropStart >= 1000) {
                requestAction()
            } else {
                showWarningTip(topBar, "裁剪时长最短1秒钟")
            }
        }
    }

    private fun applyPitch() {
        showLoadingWithMessage("")
        // Without a following speed pass this output is final and goes to the music folder;
        // otherwise it is an intermediate file in the cache folder.
        val filePath = if (speedIndex == 0) App.getContext().getMusicPath() + "/" + FileNameUtils.createFileName() + ".mp3"
        else App.getContext().getCachePath() + "/" + FileNameUtils.createFileName() + ".mp3"
        val command: RxFFmpegCommandList = RxFFmpegCommandList()
        command.append("-i")
        command.append(mediaModel.path)
        command.append("-ss")
        // Placed after -i, so -ss and -t apply to the output; integer division gives whole
        // seconds, e.g. cropStart 2500 and cropEnd 6200 give "-ss 2 -t 3".
        command.append((cropStart / 1000).toString())
        command.append("-t")
        command.append(((cropEnd - cropStart) / 1000).toString())
        command.append("-filter_complex")
        // After resampling to 48000, a rate of 48000 * 2^(n/12) shifts pitch n semitones, and the
        // inverse atempo restores the length. With n = 12 the rate becomes 96000 and the tempo
        // becomes 0.5.
        command.append("aresample=48000,asetrate=48000*2^(" + pitchShift + "/12),atempo=1/2^(" + pitchShift + "/12)")
        command.append(filePath)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissLoadingDialog()
                // Finalises here only when no tempo change follows; otherwise the cache file feeds
                // the speed pass.
                if (speedIndex == 0) {
                    MediaUtils.scanFile(context, filePath)
                    Toast.makeText(
                        this@AudioSpeedActivity,
                        "已保存",
                        Toast.LENGTH_SHORT
                    ).show()
                    setResult(RESULT_OK)
                    RecordModel.addAudio(filePath).save()
                    finish()
                } else {
                    applySpeed(filePath)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            // On failure no file is recorded and the activity stays open.
            override fun onError(message: String) {
                dismissLoadingDialog()
                showErrorTip(topBar,"音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build())
            .subscribe(ffmpegSubscriber)
    }

    private fun applySpeed(path: String?) {
        showLoadingWithMessage("变速中")
        // The speed pass always writes the final file to the music folder.
        val filePath = App.getContext().getMusicPath() + "/" + FileNameUtils.createFileName() + ".mp3"
        val command: RxFFmpegCommandList = RxFFmpegCommandList()
        // The input is the pitch pass output when one was given, otherwise the original file cut
        // to the chosen range.
        if (path.isNullOrEmpty()) {
            // Here -ss and -t come before -i, so they trim the input; as above they are whole
            // seconds.
            command.append("-ss")
            command.append((cropStart / 1000).toString())
            command.append("-t")
            command.append(((cropEnd - cropStart) / 1000).toString())
        }
        command.append("-i")
        command.append(if (path.isNullOrEmpty()) mediaModel.path else path)
        command.append("-filter_complex")
        // For example speedIndex 3 yields "atempo=1.5".
        command.append("atempo=" + speedOptions[speedIndex])
        command.append(filePath)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissLoadingDialog()
                // Removes the intermediate pitch output passed in as path.
                FileNameUtils.deleteFile(path)
                MediaUtils.scanFile(context, filePath)
                Toast.makeText(this@AudioSpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                RecordModel.addAudio(filePath).save()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-onCancel")
            }

            override fun onError(message: String) {
                dismissLoadingDialog()
                showErrorTip(topBar,"音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build())
            .subscribe(ffmpegSubscriber)
    }

    private fun setupCropView(duration: Long) {
        // The crop view works in integer milliseconds.
        crop_view.setListener(duration.toInt(), this)
        cropEnd = duration.toInt()
        tv_all.text = PlayerUtils.formatHhMmSs(duration)
        tv_time1.text = PlayerUtils.formatHhMmSs(duration)
        crop_view.post { crop_view.refreshView() }
        // The ruler counts whole seconds, e.g. 65400 ms gives 65.0, and starts with the whole
        // length selected.
        val maxValue = (duration / 1000).toFloat()
        rule_view.setMaxValue(maxValue)
        rule_view.setSelectedValue(maxValue)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a running pass from calling back into this finished activity before the
        // player is released.
        ffmpegSubscriber?.dispose()
        mediaPlayer.release()
    }

    override fun onPause() {
        if (mediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.ic_play)
            // Position is saved only when playing; otherwise the last saved value is kept.
            playbackPosition = mediaPlayer.currentPosition
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // On first resume playbackPosition is 0, so playback starts from the beginning.
        mediaPlayer.seekTo(playbackPosition)
    }
    override fun onUpdateTime(start: Int, end: Int) {
        // Seeks only when the start handle moved, so moving just the end does not move playback.
        if (cropStart != start) {
            cropStart = start
            mediaPlayer.seekTo(cropStart)
        }
        if (cropEnd != end) {
            cropEnd = end
        }
        tv_time1.text = PlayerUtils.formatHhMmSs((cropEnd - cropStart).toLong())
        tv_time.text = PlayerUtils.formatHhMmSs(cropStart.toLong())
        tv_all.text = PlayerUtils.formatHhMmSs(cropEnd.toLong())
        // The ruler shows the selected span in whole seconds.
        rule_view.setSelectedValue(((cropEnd - cropStart) / 1000).toFloat())
    }

}
