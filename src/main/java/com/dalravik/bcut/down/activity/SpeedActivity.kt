/*
 * Trims an audio file to a chosen window, previews it, and writes a copy with its pitch and/or
 * speed changed through FFmpeg. A single MediaPlayer plays the current file. CropView reports the
 * selected window through onUpdateTime, which sets startTime and endTime. A 50 ms timer thread
 * posts ticks that progressHandler turns into the on-screen position inside that window. When
 * toneLevel is nonzero the pitch step runs first and, if a speed is also chosen, hands its
 * temporary output to the speed step; the final step scans the file, shows a toast and finishes
 * the activity.
 */
package com.dalravik.bcut.down.activity

import android.Manifest
import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.entity.PickerMediaResult
import rings.uwity.show.view.CropView
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Implements CropView.Listener so the crop view can push window changes into onUpdateTime, after
 * preparePlayer has passed the duration to setListener.
 */
@SuppressLint("SetTextI18n")
class SpeedActivity : BaseActivity(), CropView.Listener {
    /**
     * Runs on the main looper because the timer thread only posts empty messages. Each tick either
     * shows the position inside the selected window, playing or paused, or, once playback has
     * reached endTime (a completed player stands at its end), rewinds to startTime and resets the
     * controls.
     */
    private val progressHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the user drags the seek bar, ticks are ignored so the thumb is not pulled back
            // to the playing position mid-drag.
            if (seekTracking) {
                return
            }
            val currentPosition = mediaPlayer.currentPosition
            if (currentPosition < endTime) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(currentPosition)}"
                // The bar counts from startTime, matching the max set in onUpdateTime; at 12000 ms
                // with startTime 10000 it shows 2000.
                findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - startTime
                return
            }

            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
            mediaPlayer.seekTo(startTime)
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
            findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(startTime)}"
            findViewById<SeekBar>(R.id.sb_music).progress = 0
        }
    }
    private val mediaPlayer = MediaPlayer()
    /**
     * Index 0 holds 0 and means no speed change: the save check and the pitch step test speedIndex
     * == 0 instead of the value, and other entries go straight into atempo.
     */
    private val speedOptions = listOf(0, 0.5f, 0.75f, 1.50f, 2f)
    private lateinit var mediaModel: MediaModel
    /**
     * Guards the prepared-listener setup so it runs once per file; picking a different file clears
     * it.
     */
    private var prepared: Boolean = false
    /**
     * True while a tick task is scheduled; startProgressTimer and stopProgressTimer both test it
     * first.
     */
    private var timerRunning: Boolean = false
    private var timerExecutor: ScheduledThreadPoolExecutor? = null
    /**
     * Set between onStartTrackingTouch and onStopTrackingTouch.
     */
    private var seekTracking: Boolean = false
    /**
     * Selected window in milliseconds; both start as 0 and endTime becomes the duration once the
     * player is prepared.
     */
    private var startTime = 0
    private var endTime = 0
    private var speedIndex = 0
    /**
     * Semitone offset fed to the 2^(n/12) filter, kept within -10..10 by the tone buttons.
     */
    private var toneLevel = 0
    /**
     * Held so onDestroy can dispose a job still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Updated in onPause, playing or paused, so onResume seeks back to the same point; 0 again
     * once a new file is picked.
     */
    private var savedPosition = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_speed
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("变调变速")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener { finish() }
        // The first child of the content frame is checked for SwipeBackLayout, and only then is
        // swipe-back turned off.
        val frameLayout = findViewById<View>(android.R.id.content) as? ViewGroup
        val swipeBack = frameLayout?.getChildAt(0)
        if (swipeBack is SwipeBackLayout) {
            swipeBack.setEnableSwipeBack(false)
        }
        // Without a "Model" extra there is nothing to edit, so the activity closes before any
        // player or control setup.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        mediaModel = model
        preparePlayer()
        setupControls()
        val cropView = findViewById<CropView>(R.id.crop_view)
        // Posting defers refreshView to a later main-thread message, after the pending layout of
        // the crop view.
        cropView.post { cropView.refreshView() }
        setupContainers(findViewById(R.id.fl_container1), findViewById(R.id.fl_container2))
    }

    override fun onPostLoad() {
        super.onPostLoad()
        // Chooses the pitch path when toneLevel is nonzero, since applyPitchShift itself chains to
        // applySpeed when a speed is also set.
        findViewById<QMUITopBarLayout>(R.id.topbar).post {
            if (toneLevel != 0) {
                applyPitchShift()
            } else {
                applySpeed(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true shuts the executor down without creating a replacement.
        stopProgressTimer(true)
        ffmpegSubscriber?.dispose()
        // Ticks already posted would read the released player.
        progressHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onPause() {
        // Read before pausing so the playing position is captured.
        savedPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer.seekTo(savedPosition)
    }

    /**
     * Called by CropView with window bounds in milliseconds.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (this.startTime != startTime) {
            this.startTime = startTime
            // Seeking only when the start moved keeps playback in place while only the end handle
            // is dragged.
            this.mediaPlayer.seekTo(startTime)
        }
        if (this.endTime != endTime) {
            this.endTime = endTime
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(this.endTime - this.startTime)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(this.startTime)}"
        // The bar covers just the window, so with 10000..40000 its max is 30000.
        findViewById<SeekBar>(R.id.sb_music).max = this.endTime - this.startTime
    }

    /**
     * songPath is the pitch-shifted intermediate file, or null when speed alone is applied.
     */
    private fun applySpeed(songPath: String?) {
        showTip("变速中")
        val speedPath = App.getContext().musicPath + "/" + FileNameUtils.createFileName() + ".mp3"
        val command = RxFFmpegCommandList()
        // With songPath null, the source file is trimmed to the window here; otherwise
        // applyPitchShift has already trimmed it.
        if (songPath == null || songPath.isEmpty()) {
            // Whole seconds only, because of integer division: start 2500 and end 7900 give -ss 2
            // -t 5.
            command.append("-ss")
            command.append((startTime / 1000).toString())
            command.append("-t")
            command.append(((endTime - startTime) / 1000).toString())
            command.append("-i")
            command.append(mediaModel.path)
        } else {
            command.append("-i")
            command.append(songPath)
        }
        command.append("-filter_complex")
        // With speedIndex 3 the filter reads atempo=1.5.
        command.append("atempo=" + speedOptions[speedIndex])
        command.append(speedPath)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Speed-onCancel")
            }

            override fun onError(message: String?) {
                dismissTipDialog()
                showTimedTip(findViewById<QMUITopBarLayout>(R.id.topbar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                dismissTipDialog()
                // Removes the intermediate file the pitch step left in tempPath.
                FileNameUtils.deleteFile(songPath)
                // Scanning lets the media store list the new file.
                MediaUtils.scanFile(context, speedPath)
                Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(ffmpegSubscriber!!)
    }

    /**
     * Always trims from the original file, so applySpeed is then given an input that is already
     * cut.
     */
    private fun applyPitchShift() {
        showTip("变调中")
        // When a speed change follows, the pitch-shifted file is only an intermediate result
        val directory = if (speedIndex == 0) App.getContext().musicPath else App.getContext().tempPath
        val outputPath = "$directory/${FileNameUtils.createFileName()}.mp3"
        val command = RxFFmpegCommandList()
        command.append("-i")
        command.append(mediaModel.path)
        // Here -ss follows -i, so FFmpeg decodes from the start and discards output up to that
        // point.
        command.append("-ss")
        command.append((startTime / 1000).toString())
        command.append("-t")
        command.append(((endTime - startTime) / 1000).toString())
        command.append("-filter_complex")
        // The input is resampled to 48 kHz first; asetrate then scales the rate by 2^(n/12), which
        // shifts pitch and tempo together, and atempo undoes the tempo. For n = 3 the factor is
        // about 1.189, so asetrate is about 57082 and atempo about 0.841. Across -10..10 the atempo
        // value stays between about 0.56 and 1.78.
        command.append("aresample=48000,asetrate=48000*2^($toneLevel/12),atempo=1/2^($toneLevel/12)")
        command.append(outputPath)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            override fun onError(message: String?) {
                dismissTipDialog()
                showTimedTip(findViewById<QMUITopBarLayout>(R.id.topbar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                dismissTipDialog()
                if (speedIndex == 0) {
                    MediaUtils.scanFile(context, outputPath)
                    Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // The temporary file becomes the speed step's input; applySpeed replaces
                    // ffmpegSubscriber with its own job.
                    applySpeed(outputPath)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(ffmpegSubscriber!!)
    }

    /**
     * Registers the picker launcher and wires the four stepper buttons.
     */
    private fun setupControls() {
        val launcher = registerForActivityResult(PickerMediaContract(), ActivityResultCallback<PickerMediaResult> { result ->
            if (!result.isPicker) {
                return@ActivityResultCallback
            }
            // Only the first picked item is used.
            val pickerModel = result.resultData[0]
            // Re-picking the same path skips the reset, so playback position and window are kept.
            if (mediaModel.path != pickerModel.path) {
                mediaModel = pickerModel
                prepared = false
                savedPosition = 0
                preparePlayer()
            }
        })
        findViewById<LinearLayout>(R.id.ll_pick_audio).setOnClickListener(AudioPickClickListener(launcher))
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).setOnClickListener {
            // The reduce button disables itself at index 0, so the index stays within
            // speedOptions.
            speedIndex--
            findViewById<TextView>(R.id.tv_speed_v).text = speedOptions[speedIndex].toString()
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_speed).isEnabled = true
            if (speedIndex == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_speed).setOnClickListener {
            speedIndex++
            findViewById<TextView>(R.id.tv_speed_v).text = speedOptions[speedIndex].toString()
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).isEnabled = true
            if (speedIndex == speedOptions.size - 1) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_speed).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_tone).setOnClickListener {
            toneLevel--
            findViewById<TextView>(R.id.tv_tone_v).text = toneLevel.toString()
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_tone).isEnabled = true
            // At -10 the reduce button turns off; the add handler mirrors this at 10.
            if (toneLevel == -10) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_tone).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_tone).setOnClickListener {
            toneLevel++
            findViewById<TextView>(R.id.tv_tone_v).text = toneLevel.toString()
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_tone).isEnabled = true
            if (toneLevel == 10) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_tone).isEnabled = false
            }
        }
    }

    /**
     * Launches the picker restricted to audio, and the result arrives in the callback registered
     * in setupControls.
     */
    private class AudioPickClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) : View.OnClickListener {
        override fun onClick(v: View) {
            launcher.launch(PickerMediaParameter().audio())
        }
    }

    /**
     * Called on create and again for each newly picked file, reusing the same player.
     */
    private fun preparePlayer() {
        // MediaPlayer only accepts setDataSource in the idle state, which reset returns it to.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        // Synchronous prepare, which blocks the calling thread until the file is ready.
        mediaPlayer.prepare()
        mediaPlayer.setOnPreparedListener { player: MediaPlayer ->
            if (!prepared) {
                val totalText = MediaUtils.formatTime(player.duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$totalText"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$totalText"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = totalText
                findViewById<SeekBar>(R.id.sb_music).max = player.duration
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                findViewById<CropView>(R.id.crop_view).setListener(player.duration, this)
                startTime = 0
                endTime = player.duration
                prepared = true
            }
        }
        mediaPlayer.setOnCompletionListener { player: MediaPlayer? ->
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
        }
        val fileName = mediaModel.name
        findViewById<TextView>(R.id.tv_title).text = fileName
        // setOnClickListener replaces the listener each time a new file is prepared, so only one
        // handler stays active.
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                // Starts the tick only if it isn't already running. Pausing does not stop the
                // tick, which keeps showing the paused position.
                startProgressTimer()
            }
        }
        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // tv_time1 shows the bar value, which is an offset from startTime and not an
                // absolute position.
                findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seekTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekTracking = false
                // Converts back to an absolute position: startTime 10000 with the bar at 5000
                // seeks to 15000.
                mediaPlayer.seekTo(startTime + findViewById<SeekBar>(R.id.sb_music).progress)
            }
        })
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            val alertInfo: String
            val alertView: View
            // Both values at their defaults means nothing would change, so only a warning is
            // shown.
            if (toneLevel == 0 && speedIndex == 0) {
                alertView = findViewById<QMUITopBarLayout>(R.id.topbar)
                alertInfo = "未改变，无需保存"
            } else if (endTime - startTime < 1000) {
                alertView = findViewById<QMUITopBarLayout>(R.id.topbar)
                alertInfo = "裁剪时长最短1秒钟"
            } else {
                // Work starts only from onGranted, after the storage permission is granted.
                PermissionUtils.requestPermission(this@SpeedActivity, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        startAction()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                return@setOnClickListener
            }
            showTimedWarning(alertView, alertInfo)
        }
    }

    /**
     * Uses timerRunning as the guard, so a second play press does not schedule a second task.
     */
    private fun startProgressTimer() {
        if (!timerRunning) {
            // Must be true before the call below, or stopProgressTimer would return early without
            // building the executor that is used next.
            timerRunning = true
            // Replaces any previous executor with a fresh one
            stopProgressTimer(false)
            timerRunning = true
            // First tick at once, then every 50 ms on the pool thread; each tick only posts an
            // empty message, so views are touched on the main looper.
            timerExecutor!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Shuts the current executor down and, unless terminate is set, leaves a fresh unscheduled one
     * ready for startProgressTimer.
     */
    private fun stopProgressTimer(terminate: Boolean) {
        if (!timerRunning) {
            return
        }
        timerRunning = false
        try {
            if (timerExecutor != null) {
                // By default, shutdown on a ScheduledThreadPoolExecutor stops further runs of the
                // periodic tick.
                timerExecutor!!.shutdown()
                timerExecutor = null
            }
            if (terminate) {
                return
            }
            timerExecutor = ScheduledThreadPoolExecutor(2)
        } catch (exception: Exception) {
            exception.printStackTrace()
            if (terminate) {
                return
            }
            timerExecutor = ScheduledThreadPoolExecutor(2)
        } catch (error: Throwable) {
            if (!terminate) {
                timerExecutor = ScheduledThreadPoolExecutor(2)
            }
            throw error
        }
    }
}
