/*
 * Lets the user play a chosen audio file, mark a start and end in it, pick a sample rate and a
 * bitrate, and write that range out as an mp3 through RxFFmpeg. The MediaModel from the intent
 * feeds one reused MediaPlayer. The CropView reports the range through onUpdateTime, and startTime
 * and endTime, in milliseconds, are then read by the playback handler, the seek bar and the ffmpeg
 * command. While playing, a scheduled executor posts a message every 50 ms to a main-thread
 * handler, which moves the seek bar and rewinds at endTime. The two bottom-sheet dialogs only
 * change the labels whose text exportAudio reads.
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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.adapter.SelectableTextAdapter
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaResult
import rings.uwity.show.view.CropView
import com.dalravik.bcut.down.view.PickerMediaContract
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class AdjustActivity : BaseActivity(), CropView.Listener {
    /**
     * Worker pool for the progress timer. It is created only by stopProgressTimer(false) and set
     * to null on shutdown.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Built on first use and kept, so the list and its listeners are reused on every later
     * opening.
     */
    private var arDialog: BottomSheetDialog? = null
    private var abDialog: BottomSheetDialog? = null
    /**
     * Held so onDestroy can dispose a conversion that is still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Guards both timer methods. Once the first play sets it, it stays true until onDestroy stops
     * the timer.
     */
    private var timerRunning = false
    /**
     * True while a finger is on the seek bar, so timer ticks don't pull the thumb back in the
     * middle of a drag.
     */
    private var seeking = false

    private lateinit var mediaModel: MediaModel

    /**
     * Selected range in milliseconds of the file. A prepared file resets it to 0 and its duration.
     */
    private var startTime = 0
    private var endTime = 0

    /**
     * Keeps the prepared listener's one-time setup from running more than once per file.
     */
    private var prepared = false
    /**
     * Position when the screen last paused, playing or not. It is 0 until then and again once a
     * new file is picked, and onResume seeks to it either way.
     */
    private var savedPosition = 0

    private val mediaPlayer = MediaPlayer()
    private val playbackHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking) {
                return
            }
            val now = mediaPlayer.currentPosition
            // Seek bar progress is relative to the range. For example, startTime 10000 and
            // position 12500 give progress 2500. A paused player keeps its place; only reaching
            // endTime (or the file's end) rewinds to startTime.
            if (now < endTime) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(now)}"
                findViewById<SeekBar>(R.id.sb_music).progress = now - startTime
            } else {
                if (mediaPlayer.isPlaying) mediaPlayer.pause()
                mediaPlayer.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(startTime)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_adjust

    /**
     * Last confirmed list positions of the two dialogs. Indices 1 and 2 preselect "44100" and "64
     * kbit/s" the first time each dialog opens.
     */
    private var arIndex = 1
    private var abIndex = 2

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle(
            "参数调整"
        )
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // Without a model there is nothing to play. The return keeps mediaModel, a lateinit, from
        // being read while unset.
        val extra = intent.getParcelableExtra<MediaModel>("Model")
        if (extra == null) {
            finish()
            return
        }
        mediaModel = extra
        setupPlayer()
        // Turns off the swipe-back gesture when the content root is a SwipeBackLayout.
        val contentView: View? = findViewById(android.R.id.content)
        if (contentView is ViewGroup) {
            val rootView: View? = contentView.getChildAt(0)
            if (rootView is SwipeBackLayout) {
                rootView.setEnableSwipeBack(false)
            }
        }
        // post defers refreshView to a later turn of the main loop, after the view has been
        // attached.
        findViewById<CropView>(R.id.crop_view).post {
            findViewById<CropView>(R.id.crop_view).refreshView()
        }
        // Activity-result launchers must be registered before the activity reaches STARTED. Only
        // the first picked item is used, and picking the same path again changes nothing. A new
        // file clears prepared and savedPosition, so both the range setup and the resume position
        // start over.
        val launcher = registerForActivityResult(PickerMediaContract()) { res: PickerMediaResult ->
            if (res.isPicker) {
                val model = res.resultData[0]
                if (mediaModel.path != model.path) {
                    mediaModel = model
                    prepared = false
                    savedPosition = 0
                    setupPlayer()
                }
            }
        }
        findViewById<LinearLayout>(R.id.ll_pick).setOnClickListener(AudioPickClickListener(launcher))
        setupContainers(findViewById(R.id.fl_ad1), findViewById(R.id.fl_ad2))
    }

    private fun setupPlayer() {
        // The player is reused for every file, and reset returns it to the idle state that
        // setDataSource requires.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        // prepare is synchronous and blocks until the file can play.
        mediaPlayer.prepare()
        // Sets the whole file as the range and gives the CropView the duration, which registers
        // this activity to receive onUpdateTime.
        mediaPlayer.setOnPreparedListener {
            if (!prepared) {
                val total = MediaUtils.formatTime(mediaPlayer.duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$total"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$total"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = total
                findViewById<SeekBar>(R.id.sb_music).max = mediaPlayer.duration
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                findViewById<CropView>(R.id.crop_view).setListener(mediaPlayer.duration, this)
                startTime = 0
                endTime = mediaPlayer.duration
                prepared = true
            }
        }
        mediaPlayer.setOnCompletionListener { findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play) }
        findViewById<TextView>(R.id.tv_title).text = mediaModel.name
        // Each start calls startProgressTimer, which does nothing once the timer is running, so
        // repeated presses add no extra schedules.
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startProgressTimer()
            }
        }
        findViewById<SeekBar>(R.id.sb_music)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Shows the progress, which is an offset from startTime and not a position in
                    // the file.
                    findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                }

                // Progress is relative, so startTime is added back. For example, progress 2500
                // with startTime 10000 seeks to 12500.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    mediaPlayer.seekTo(findViewById<SeekBar>(R.id.sb_music).progress + startTime)
                }
            })
        findViewById<QMUIAlphaTextView>(R.id.qtv_ar).setOnClickListener { showSampleRateDialog() }
        findViewById<QMUIAlphaTextView>(R.id.qtv_ab).setOnClickListener { showBitrateDialog() }
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // The range must be at least 1000 ms. For example, 10000 to 10800 gives 800, so only
            // the warning is shown.
            if (endTime - startTime < 1000) {
                showTimedWarning(findViewById(R.id.topbar), "裁剪时长最短1秒钟")
            } else PermissionUtils.requestPermission(
                this@AdjustActivity,
                object : PermissionUtils.PermissionCallback {
                    override fun onGranted() = startAction()
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    override fun onPostLoad() {
        super.onPostLoad()
        // exportAudio is queued on the top bar's view, so it runs after the work currently on the
        // main thread.
        findViewById<QMUITopBarLayout>(R.id.topbar).post { exportAudio() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true shuts the executor down without creating a new one.
        stopProgressTimer(true)
        // Ticks already queued would read the released player.
        playbackHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        ffmpegSubscriber?.dispose()
    }

    override fun onPause() {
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

    private fun exportAudio() {
        showTip("调整中")
        // Output goes to the app's music path under a generated name.
        val target: String =
            App.getContext().getMusicPath() + "/" + FileNameUtils.createFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        // With -ss after -i, ffmpeg decodes from the beginning and discards audio up to the start
        // point.
        commands.append("-i")
        commands.append(mediaModel.path)
        commands.append("-ss")
        // Times are whole seconds, so fractions are dropped. For example, startTime 12500 gives
        // "12", and the range 12500 to 20000 gives a -t of "7".
        commands.append((startTime / 1000).toString())
        commands.append("-t")
        commands.append(((endTime - startTime) / 1000).toString())
        commands.append("-ar")
        // The sample rate is whatever the label shows, as set by the dialog's confirm button.
        commands.append(findViewById<QMUIAlphaTextView>(R.id.qtv_ar).text.toString())
        commands.append("-ab")
        // Turns the label suffix into ffmpeg's unit, so "128 kbit/s" becomes "128k".
        commands.append(
            findViewById<QMUIAlphaTextView>(R.id.qtv_ab).text.toString()
                .replace(" kbit/s", "k")
        )
        commands.append(target)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissTipDialog()
                MediaUtils.scanFile(context, target)
                Toast.makeText(this@AdjustActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Adjust-progress: $progress")
            }

            override fun onCancel() {
                println("Adjust-onCancel")
            }

            // An error keeps the screen open and only shows a tip, while success closes it.
            override fun onError(message: String) {
                dismissTipDialog()
                showTimedTip(findViewById(R.id.topbar), "音频有误或已被处理过！")
            }
        }
        // The subscriber is stored before subscribing so that onDestroy can dispose it.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).subscribe(ffmpegSubscriber)
    }

    // Posts a progress update to the main thread every 50 ms while playing.
    private fun startProgressTimer() {
        if (!timerRunning) {
            // The flag is set first so stopProgressTimer passes its guard and creates the
            // executor. Without this, executor!! would throw on the first play. The stop call
            // clears the flag, so it is set again: later play presses keep the running timer, and
            // onDestroy's stop shuts it down.
            timerRunning = true
            stopProgressTimer(false)
            timerRunning = true
            // The task only sends a message, with no initial delay and a 50 ms period. All view
            // work happens in playbackHandler on the main looper.
            executor!!.scheduleAtFixedRate(
                {
                    playbackHandler.sendEmptyMessage(0)
                },
                0,
                50,
                TimeUnit.MILLISECONDS
            )
        }
    }

    // Shuts the current executor down; unless closing, a fresh one is created for the next run.
    private fun stopProgressTimer(close: Boolean) {
        // Does nothing unless a timer run is active.
        if (timerRunning) {
            timerRunning = false
            try {
                executor?.apply {
                    shutdown()
                    executor = null
                }
                // This return still runs the finally block, which is why that block checks close
                // before creating a new pool.
                if (close) return
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!close) executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    private fun showSampleRateDialog() {
        if (arDialog == null) {
            arDialog = BottomSheetDialog(this, R.style.CustomDialog)
            arDialog?.apply {
                setContentView(R.layout.dialog_adjust)
                findViewById<TextView>(R.id.tv_title)!!.text = "音频采样率"
                val adapter = SelectableTextAdapter(
                    listOf(
                        "48000",
                        "44100",
                        "32000",
                        "24000",
                        "22050",
                        "16000",
                        "12000",
                        "8000"
                    )
                )
                // Tapping an item only moves the adapter's selection. Nothing is stored until
                // confirm is pressed.
                adapter.setOnItemClickListener(SampleRateItemClickListener(adapter))
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager = LinearLayoutManager(this@AdjustActivity)
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = adapter
                setDismissWithAnimation(true)
                // Close cancels the dialog without storing the tapped choice.
                findViewById<QMUIAlphaImageButton>(R.id.qib_close)!!.setOnClickListener { if (isShowing) cancel() }
                findViewById<QMUIAlphaImageButton>(R.id.qib_confirm)!!.setOnClickListener {
                    if (isShowing) {
                        cancel()
                        // The index is kept for the next opening. The label text becomes the -ar
                        // value in exportAudio.
                        arIndex = adapter.selectedIndex
                        this@AdjustActivity.findViewById<QMUIAlphaTextView>(R.id.qtv_ar).text = adapter.selectedItem
                    }
                }
            }
        }
        // After show, the list is reset to arIndex, which drops any tap that close left
        // unconfirmed.
        arDialog?.apply {
            if (!isShowing) {
                show()
                (findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter as SelectableTextAdapter).selectIndex(
                    arIndex
                )
            }
        }
    }

    private fun showBitrateDialog() {
        // Built once in the same way as the sample-rate dialog. Its labels end in " kbit/s", which
        // exportAudio turns into ffmpeg's "k" unit.
        if (abDialog == null) {
            abDialog = BottomSheetDialog(this, R.style.CustomDialog)
            abDialog?.apply {
                setContentView(R.layout.dialog_adjust)
                findViewById<TextView>(R.id.tv_title)!!.text = "音频比特率"
                val adapter = SelectableTextAdapter(
                    listOf(
                        "16 kbit/s",
                        "32 kbit/s",
                        "64 kbit/s",
                        "96 kbit/s",
                        "128 kbit/s",
                        "160 kbit/s",
                        "192 kbit/s",
                        "256 kbit/s"
                    )
                )
                adapter.setOnItemClickListener(BitrateItemClickListener(adapter))
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager = LinearLayoutManager(this@AdjustActivity)
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = adapter
                setDismissWithAnimation(true)
                findViewById<QMUIAlphaImageButton>(R.id.qib_close)!!.setOnClickListener { if (isShowing) cancel() }
                findViewById<QMUIAlphaImageButton>(R.id.qib_confirm)!!.setOnClickListener {
                    if (isShowing) {
                        cancel()
                        // abIndex restores this choice on the next opening. The label is what
                        // exportAudio reads for -ab.
                        abIndex = adapter.selectedIndex
                        this@AdjustActivity.findViewById<QMUIAlphaTextView>(R.id.qtv_ab).text = adapter.selectedItem
                    }
                }
            }
        }
        // Reopening resets the selection to the last confirmed bitrate.
        abDialog?.apply {
            if (!isShowing) {
                show()
                (findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter as SelectableTextAdapter).selectIndex(
                    abIndex
                )
            }
        }
    }

    /**
     * Called by the CropView with the range in milliseconds. The player seeks only when the start
     * moves, so dragging just the end leaves playback where it is. The seek bar max becomes the
     * range length, so 10000 to 25000 gives 15000, and the handler rewinds once the position
     * reaches endTime.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (startTime != start) {
            startTime = start
            mediaPlayer.seekTo(startTime)
        }
        if (endTime != end) endTime = end
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(endTime - startTime)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(startTime)}"
        findViewById<SeekBar>(R.id.sb_music).max = endTime - startTime
    }
}
