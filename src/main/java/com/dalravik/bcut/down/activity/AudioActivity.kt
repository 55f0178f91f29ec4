/*
 * Plays a chosen media file with MediaPlayer, lets the user choose a time range on a CropView, and
 * runs an RxFFmpeg command that writes the audio track to an mp3 file. setupPlayer wires the
 * player and every control for the current mMediaModel, and it runs again when the picker returns
 * a different file; onUpdateTime keeps startTime and endTime in step with the crop view. While
 * playing, a scheduled executor posts a message every 50 ms to PlayProgressHandler, which updates
 * the labels and seek bar on the main thread and rewinds to startTime once playback reaches
 * endTime. The seek bar counts from startTime, so its progress plus startTime gives a player
 * position.
 */
package com.dalravik.bcut.down.activity

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback

import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaResult
import rings.uwity.show.view.CropView
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import org.jetbrains.anko.startActivity

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class AudioActivity : BaseActivity(), CropView.Listener {

    /**
     * Bound to the main looper, so the ticks sent from executor threads touch views and the player
     * only on the UI thread.
     */
    private val progressHandler: PlayProgressHandler = PlayProgressHandler()

    /**
     * Stays null until the first startProgressTimer call, and is null again after
     * stopProgressTimer(true).
     */
    private var progressExecutor: ScheduledThreadPoolExecutor? = null

    /**
     * Guards both timer methods, so a second start while ticking is ignored and a stop while idle
     * does nothing.
     */
    private var progressTimerRunning = false

    /**
     * Written in onPause, playing or not, and set to 0 when a new file is picked. onResume seeks to
     * it, so it stays 0 until the screen first pauses.
     */
    private var savedPosition: Int = 0

    /**
     * One instance serves the whole activity; setupPlayer reset()s it for each new file, and
     * onDestroy releases it.
     */
    private val player = MediaPlayer()

    private lateinit var mMediaModel: MediaModel

    private var extractSubscriber: RxFFmpegSubscriber? = null

    // 如果不是全部裁剪则记录时间
    private var startTime = 0
    /**
     * In milliseconds, like player.duration; the CropView callback overwrites it with the chosen
     * end.
     */
    private var endTime = 0

    // 是否在拖动进度条
    private var seeking = false

    /**
     * Lets the prepared listener fill in the labels and range once per file; the picker callback
     * clears it when the file changes.
     */
    private var prepared = false

    override fun getLayoutId(): Int {
        return R.layout.activity_audio
    }

    override fun initViews() {
        val topBarLayout = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBarLayout.setTitle("音频提取")
        topBarLayout.addLeftBackImageButton().setOnClickListener { finish() }

        val resultModel = intent.getParcelableExtra<MediaModel>("Model")
        // Without the extra there is nothing to play, and the return keeps the lateinit
        // mMediaModel from being read unset.
        if (resultModel == null) {
            finish()
            return
        }
        mMediaModel = resultModel

        setupPlayer()

        // 禁用侧滑返回
        val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
        val rootView = contentView?.getChildAt(0)
        if (rootView is SwipeBackLayout) {
            rootView.setEnableSwipeBack(false)
        }

        val cropView = findViewById<CropView>(R.id.cropView)
        cropView.setCropMusicResource(R.mipmap.ic_crop_video)
        // The refresh is posted so it runs from the view's queue after this setup, once the view
        // is attached.
        cropView.post { findViewById<CropView>(R.id.cropView).refreshView() }

        val pickerLauncher = registerForActivityResult(PickerMediaContract(), ActivityResultCallback<PickerMediaResult> { r ->
            if (r.isPicker) {
                val model = r.resultData[0]
                // Picking the same path again leaves playback and the chosen range as they are.
                if (mMediaModel.path != model.path) {
                    // 切换了视频
                    mMediaModel = model
                    prepared = false
                    // Clearing savedPosition makes the next onResume seek the new file to its
                    // start, not to a place from the old file.
                    savedPosition = 0
                    setupPlayer()
                }
            }
        })
        val layout = findViewById<LinearLayout>(R.id.pickerLayout)
        layout.setOnClickListener(VideoPickClickListener(pickerLauncher))

        val topContainer = findViewById<FrameLayout>(R.id.bannerTop)
        val bottomContainer = findViewById<FrameLayout>(R.id.bannerBottom)
        setupContainers(topContainer, bottomContainer)
    }

    override fun onPostLoad() {
        super.onPostLoad()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            // 开始转换
            extractAudio()
        }
    }

    private fun setupPlayer() {
        // setDataSource is only allowed in the Idle state, so reset() has to come first when a
        // file was already loaded.
        player.reset()
        player.setDataSource(mMediaModel.path)
        player.isLooping = false
        // Prepares synchronously on the calling thread, so the player is ready when this returns.
        player.prepare()
        player.setOnPreparedListener {
            if (!prepared) {
                // 总时长
                val totalTime = MediaUtils.formatTime(player.duration)
                findViewById<TextView>(R.id.tvCrop).text = "已选：$totalTime"
                findViewById<TextView>(R.id.tvPlay).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tvAll).text = "全部：$totalTime"
                findViewById<TextView>(R.id.tvTime1).text = "00:00:00"
                findViewById<TextView>(R.id.tvTime2).text = totalTime
                findViewById<SeekBar>(R.id.sbMusic).max = player.duration
                findViewById<SeekBar>(R.id.sbMusic).progress = 0
                findViewById<CropView>(R.id.cropView).setListener(player.duration, this@AudioActivity)
                // 初始化裁剪时间
                startTime = 0
                // Starts with the whole file selected, for example 0..183000 for a 3:03 track.
                endTime = player.duration // 默认全部裁剪
                prepared = true
            }
        }
        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.playButton).setImageResource(R.mipmap.ic_play)
        }
        findViewById<TextView>(R.id.tvTitle).text = mMediaModel.name
        findViewById<QMUIAlphaImageButton>(R.id.playButton).setOnClickListener {
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.playButton).setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.playButton).setImageResource(R.mipmap.ic_pause)
                player.start()
                // Pausing leaves the timer running; the handler then just keeps showing the paused
                // position.
                startProgressTimer()
            }
        }
        findViewById<SeekBar>(R.id.sbMusic).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // 进度调节
                findViewById<TextView>(R.id.tvTime1).text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // 加上开始起点就是需要定位的位置
                player.seekTo(findViewById<SeekBar>(R.id.sbMusic).progress + startTime)
            }
        })
        findViewById<QMUIAlphaImageButton>(R.id.backButton).setOnClickListener {
            // Rejects selections under a second, for example 0..900 ms, before asking for storage
            // permission.
            if (endTime - startTime < 1000) {
                showTimedWarning(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
            } else {
                PermissionUtils.requestPermission(this@AudioActivity, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        startAction()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        }
    }

    private fun extractAudio() {
        showTip("提取中")

        // 把该视频的音频提取出来
        val musicPath = App.getContext().musicPath + "/" + FileNameUtils.createFileName() + ".mp3"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mMediaModel.path)
        commandList.append("-ss")
        // 传进来的是毫秒，要转秒，用int类型就只有秒
        commandList.append((startTime / 1000).toString())
        commandList.append("-t")
        // 这里也是
        commandList.append(((endTime - startTime) / 1000).toString())
        // -vn drops the video stream, and -acodec mp3 encodes the audio to match the .mp3 name.
        commandList.append("-vn")
        commandList.append("-acodec")
        commandList.append("mp3")
        commandList.append(musicPath)
        extractSubscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Audio-onCancel")
            }

            override fun onError(message: String) {
                dismissTipDialog()
                showTimedTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                dismissTipDialog()
                // The scan registers the new file with the media store before the activity closes.
                MediaUtils.scanFile(context, musicPath)
                val toast = Toast.makeText(this@AudioActivity, "已保存", Toast.LENGTH_SHORT)
                toast.show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Audio-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commandList.build())
                .subscribe(extractSubscriber)
    }

    override fun onDestroy() {
        super.onDestroy()
        // quit = true shuts the executor down and leaves it null, so no timer can start again.
        stopProgressTimer(true)
        // Ticks already queued would read the released player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        extractSubscriber?.dispose()
    }

    override fun onPause() {
        // Read before pausing, so the position survives even when playback was stopped already.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.playButton).setImageResource(R.mipmap.ic_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the first resume, when savedPosition is still 0.
        player.seekTo(savedPosition)
    }

    @SuppressLint("HandlerLeak")
    private inner class PlayProgressHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Ticks are dropped while dragging, so the timer does not pull the thumb away from the
            // finger.
            if (seeking) return // 用户正在拖动，不处理
            // 获取当前播放进度
            val position = player.currentPosition
            // 如果总共播放的时间小于裁剪的结束时间，则继续播放
            // A paused player keeps its place; only reaching endTime (or the file's end) rewinds.
            if (position >= endTime) {
                // 播放跳回到选的起始位置
                if (player.isPlaying) player.pause()
                player.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.playButton).setImageResource(R.mipmap.ic_play)
                // 进行时间设置UI
                findViewById<TextView>(R.id.tvPlay).text = "播放：" + MediaUtils.formatTime(startTime)
                // Progress 0 stands for startTime, because the bar's max is endTime - startTime.
                findViewById<SeekBar>(R.id.sbMusic).progress = 0
            } else {
                // 进行时间设置UI
                findViewById<TextView>(R.id.tvPlay).text = "播放：" + MediaUtils.formatTime(position)
                // 剪切区间计算，因为区间最小是0，走的话那就是start点，所以要减去片段就是播放的聚聚
                findViewById<SeekBar>(R.id.sbMusic).progress = position - startTime
            }
        }
    }

    private fun startProgressTimer() {
        // Setting the flag first makes stopProgressTimer run its body, which replaces any old
        // executor with a new one; it then clears the flag, so the flag is set again afterwards.
        if (!progressTimerRunning) {
            progressTimerRunning = true
            stopProgressTimer(false)
            progressTimerRunning = true
            //定义一个定时器，隔一定的时间刷新下面的进度条
            progressExecutor!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            },
                    0,
                    50,
                    TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Acts only while a timer is marked running. quit = false swaps in a fresh two-thread executor
     * for the next start, and quit = true leaves none.
     */
    private fun stopProgressTimer(quit: Boolean) {
        if (progressTimerRunning) {
            progressTimerRunning = false
            try {
                progressExecutor?.let {
                    it.shutdown()
                    progressExecutor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // 退出前不再创建新的
                if (!quit) {
                    progressExecutor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * Crop view callback with the range in milliseconds; it moves the player only when the start
     * changes.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (startTime != start) {
            // 起点刷新了，播放跳转过去
            startTime = start
            player.seekTo(start)
        }
        if (endTime != end) {
            endTime = end
        }
        findViewById<TextView>(R.id.tvTime2).text = MediaUtils.formatTime(endTime - startTime)
        // Copies tvTime2, so it must run after tvTime2 is updated.
        findViewById<TextView>(R.id.tvCrop).text = "已选：" + findViewById<TextView>(R.id.tvTime2).text
        findViewById<TextView>(R.id.tvPlay).text = "播放：" + MediaUtils.formatTime(startTime)
        // The bar now spans only the selection, for example 7300 for 2500..9800.
        findViewById<SeekBar>(R.id.sbMusic).max = endTime - startTime
    }

    companion object {
        fun start(context: Context?, model: MediaModel) {
            // A null context makes this do nothing; the model goes under the "Model" key that
            // initViews reads.
            context?.startActivity<AudioActivity>("Model" to model)
        }
    }
}
