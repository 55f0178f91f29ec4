/*
 * Lets the user pick an audio file, play it, choose a range with the crop view and set fade-in and
 * fade-out lengths in whole seconds, then writes a new MP3 through an FFmpeg command. The crop
 * view reports range changes to onUpdateTime, which moves the player, rescales the seek bar to the
 * range and resets both fades together with their cap. While playback runs, a scheduled executor
 * sends a message every 50 ms to a main-thread handler, which shows the position or rewinds to
 * cropStart once cropEnd is reached. cropStart, cropEnd and the two fade counts are shared by the
 * buttons, the ticks and the export command. onDestroy stops the timer and drops pending ticks
 * before the player is released.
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
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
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

@SuppressLint("SetTextI18n")
class FadeActivity : BaseActivity(), CropView.Listener {

    /**
     * The file being edited; it is replaced by a picker result and read by setupPlayer and by the
     * export command.
     */
    private lateinit var mMediaModel: MediaModel
    private val player = MediaPlayer()
    /**
     * Lets the prepared listener set up the views and the range only once per file; it is cleared
     * when a different file is picked.
     */
    private var isPrepared = false
    /**
     * True while the executor has a task scheduled, so startProgressTimer never schedules a second
     * one.
     */
    private var isTiming = false
    /**
     * True while the user drags the seek bar, so ticks do not move the thumb under the finger.
     */
    private var isSeeking = false
    private var savedPosition = 0
    /**
     * Range bounds in milliseconds of the file, taken from the crop view; the seek bar and the
     * ticks work relative to cropStart.
     */
    private var cropStart = 0
    private var cropEnd = 0
    /**
     * Cap for each fade count: one second per full 3000 ms of range, so a 10000 ms range allows up
     * to 3 seconds for each fade.
     */
    private var maxFadeSteps = 0
    /**
     * Fade lengths in whole seconds, kept between 0 and maxFadeSteps by enabling and disabling the
     * plus and minus buttons.
     */
    private var fadeInSeconds = 0
    private var fadeOutSeconds = 0
    /**
     * Kept so that onDestroy can dispose of an export that is still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Null until the first startProgressTimer, which gets it created through
     * stopProgressTimer(false).
     */
    private var executor: ScheduledThreadPoolExecutor? = null

    /**
     * Turns ticks sent from an executor thread into view updates on the main thread.
     */
    private val progressHandler = ProgressHandler()

    private fun bindListeners() {
        // Only a result with a different path reloads; clearing isPrepared and savedPosition lets
        // the prepared listener set up the range and the fades again for the new file.
        val pickerLauncher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                val pickerModel = result.resultData[0]
                if (mMediaModel.path != pickerModel.path) {
                    mMediaModel = pickerModel
                    isPrepared = false
                    savedPosition = 0
                    setupPlayer()
                }
            }
        }
        findViewById<LinearLayout>(R.id.selectMusic).setOnClickListener(PickerLaunchClickListener(pickerLauncher))

        // Minus starts disabled because both fades begin at 0; each click keeps its count in range
        // by enabling the opposite button and disabling its own at the bound.
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).setOnClickListener {
            fadeInSeconds -= 1
            findViewById<TextView>(R.id.tv_time_in_v).text = "${fadeInSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = true
            if (fadeInSeconds == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).setOnClickListener {
            fadeInSeconds += 1
            findViewById<TextView>(R.id.tv_time_in_v).text = "${fadeInSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = true
            // At the cap the plus button turns off; with maxFadeSteps 3, the third click disables
            // it.
            if (fadeInSeconds == maxFadeSteps) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = false
            }
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).setOnClickListener {
            fadeOutSeconds -= 1
            findViewById<TextView>(R.id.tv_time_out_v).text = "${fadeOutSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = true
            if (fadeOutSeconds == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).setOnClickListener {
            fadeOutSeconds += 1
            findViewById<TextView>(R.id.tv_time_out_v).text = "${fadeOutSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = true
            if (fadeOutSeconds == maxFadeSteps) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = false
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_fade

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("淡入淡出")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener { finish() }
        // Swipe-back is turned off only when the content view's first child is a SwipeBackLayout.
        if (findViewById<View>(Window.ID_ANDROID_CONTENT).let {
                val viewGroup = it as? ViewGroup
                viewGroup?.getChildAt(0) is SwipeBackLayout
            }) {
            findViewById<View>(Window.ID_ANDROID_CONTENT).let {
                val viewGroup = it as? ViewGroup
                viewGroup?.getChildAt(0) as SwipeBackLayout
            }.setEnableSwipeBack(false)
        }

        // Without a "Model" extra the activity closes before any player or listener is set up.
        mMediaModel = intent.getParcelableExtra("Model") ?: run {
            finish()
            return
        }
        setupPlayer()
        bindListeners()
        // Posted so that refreshView runs after initViews returns rather than during it.
        findViewById<CropView>(R.id.cropView).post {
            findViewById<CropView>(R.id.cropView).refreshView()
        }

        setupContainers(findViewById<FrameLayout>(R.id.flTopPad), findViewById<FrameLayout>(R.id.flBtmPad))
    }

    // The export runs once the base activity reports it is ready (after the permission request).
    override fun onPostLoad() {
        super.onPostLoad()
        findViewById<QMUITopBarLayout>(R.id.topbar).post {
            exportFadedAudio()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinal true shuts the executor down without creating a new one.
        stopProgressTimer(true)
        // Ticks already queued would read the released player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        ffmpegSubscriber?.dispose()
    }

    override fun onPause() {
        // The position is saved playing or not, and onResume seeks back to it.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.play).setImageResource(R.mipmap.ic_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    /**
     * Called by the crop view whenever either bound moves; a new start also moves playback there.
     * Every call resets both fades to 0, because their cap depends on the range length.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (cropStart != startTime) {
            cropStart = startTime
            player.seekTo(startTime)
        }
        if (cropEnd != endTime) {
            cropEnd = endTime
        }

        val duration = cropEnd - cropStart
        // tv_time2 shows the range length, and its text is reused for tv_crop.
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(duration)

        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(cropStart)}"
        // The seek bar counts from cropStart, so progress 0 stands for cropStart.
        findViewById<SeekBar>(R.id.sb_music).max = cropEnd - cropStart

        maxFadeSteps = (endTime - startTime) / 3000
        fadeInSeconds = 0
        fadeOutSeconds = 0
        findViewById<TextView>(R.id.tv_time_in_v).text = "${fadeInSeconds}秒"
        findViewById<TextView>(R.id.tv_time_out_v).text = "${fadeOutSeconds}秒"
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
        // Under 3000 ms no fade fits, so the add buttons stay off.
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = maxFadeSteps > 0
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = maxFadeSteps > 0
    }

    private fun setupPlayer() {
        // reset lets the same player be reused when a new file is picked; prepare is synchronous,
        // so setupPlayer waits until the file is opened.
        player.reset()
        player.setDataSource(mMediaModel.path)
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener {
            if (!isPrepared) {
                val duration = MediaUtils.formatTime(player.duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$duration"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$duration"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = duration
                findViewById<SeekBar>(R.id.sb_music).max = player.duration
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                // The crop view gets the full length, and its later callbacks go to onUpdateTime.
                findViewById<CropView>(R.id.cropView).setListener(player.duration, this@FadeActivity)
                cropStart = 0
                cropEnd = player.duration
                isPrepared = true
                maxFadeSteps = (player.duration) / 3000
                // Resets the fades and their buttons for this file, as a moved range does.
                onUpdateTime(0, player.duration)
            }
        }
        // Only the icon is reset here; moving back to cropStart is left to the next handler tick.
        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.play).setImageResource(R.mipmap.ic_play)
        }
        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name

        findViewById<QMUIAlphaImageButton>(R.id.play).setOnClickListener {
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.play).setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.play).setImageResource(R.mipmap.ic_pause)
                player.start()
                // Pausing leaves the timer running, and startProgressTimer does nothing while it
                // already runs, so repeated play clicks add no tasks.
                startProgressTimer()
            }
        }

        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeeking = true
            }

            // Progress is relative to the range, so cropStart is added back: with cropStart 2000
            // and progress 1500 the player seeks to 3500.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                player.seekTo(findViewById<SeekBar>(R.id.sb_music).progress + cropStart)
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.export).setOnClickListener {
            // Nothing is exported when both fades are 0 or the range is under 1000 ms; each case
            // shows a warning under the top bar.
            if (fadeInSeconds == 0 && fadeOutSeconds == 0) {
                showTimedWarning(findViewById(R.id.topbar), "未改变，无需保存")
                return@setOnClickListener
            }
            if (cropEnd - cropStart < 1000) {
                showTimedWarning(findViewById(R.id.topbar), "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            PermissionUtils.requestPermission(
                this@FadeActivity,
                object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        startAction()
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    private fun exportFadedAudio() {
        showTip("保存中")
        // Output goes to the app's music folder under a generated name; with no -f option, ffmpeg
        // picks the format from the .mp3 extension.
        val newFilePath = App.getContext().musicPath + "/" + FileNameUtils.createFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        // -ss and -t stand before -i, so the fades count from the start of the cut. Start and
        // length are truncated to whole seconds: cropStart 2500 and cropEnd 7800 give -ss 2 and -t 5.
        commands.append("-ss")
        commands.append((cropStart / 1000).toString())
        val trimDuration = (cropEnd - cropStart) / 1000
        commands.append("-t")
        commands.append(trimDuration.toString())
        commands.append("-i")
        commands.append(mMediaModel.path)
        commands.append("-af")
        // The fade-out start counts from the start of the trimmed output; with trimDuration 5 and
        // fadeOutSeconds 2, st=3 and the fade ends at 5.
        // afade reads d=0 as its default length of about a second, so a 0-second fade-in is left out.
        commands.append((if (fadeInSeconds > 0) "afade=t=in:ss=0:d=${fadeInSeconds}," else "") + "afade=t=out:st=${trimDuration - fadeOutSeconds}:d=${fadeOutSeconds}")
        commands.append(newFilePath)
        // On success the new file is scanned, a toast is shown and the activity finishes; on error
        // the dialog closes and the activity stays open.
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissTipDialog()
                MediaUtils.scanFile(context, newFilePath)
                Toast.makeText(this@FadeActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }

            override fun onError(message: String?) {
                dismissTipDialog()
                showTimedTip(findViewById(R.id.topbar), "音频有误或已被处理过！")
            }

            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).subscribe(ffmpegSubscriber)
    }

    /**
     * On the first call isTiming is set so that stopProgressTimer(false) does its work: it shuts
     * down any old executor, and its finally block creates a new ScheduledThreadPoolExecutor,
     * which the !! then schedules at a 50 ms rate starting at once.
     */
    private fun startProgressTimer() {
        if (!isTiming) {
            isTiming = true
            stopProgressTimer(false)
            // Set again because the stop cleared it, so onDestroy's stop shuts this timer down.
            isTiming = true
            executor!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            }, 0, 50L, TimeUnit.MILLISECONDS)
        }
    }

    // Shuts the running executor down; unless the activity is being released, a fresh one is created.
    private fun stopProgressTimer(isFinal: Boolean) {
        if (isTiming) {
            isTiming = false
            // A return inside try still runs finally, but with isFinal true finally creates
            // nothing, so executor stays null.
            try {
                executor?.apply {
                    shutdown()
                    executor = null
                }
                if (isFinal) return
            } catch (e: Exception) {
                // A failed shutdown is only logged; finally still replaces the executor unless
                // isFinal.
                e.printStackTrace()
                if (isFinal) return
            } finally {
                if (!isFinal) executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Ticks during a drag are dropped, so the thumb follows the finger.
            if (isSeeking) return
            val position = player.currentPosition
            // A tick at or past cropEnd (also after the file's end) rewinds to cropStart and resets
            // the controls; a paused player keeps its place.
            if (position < cropEnd) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(position)}"
                // Progress is position minus cropStart; position 4200 with cropStart 2000 gives
                // 2200.
                findViewById<SeekBar>(R.id.sb_music).progress = position - cropStart
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                // Seeking back makes the next play start at the beginning of the range.
                player.seekTo(cropStart)
                findViewById<QMUIAlphaImageButton>(R.id.play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(cropStart)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            }
        }
    }
}
