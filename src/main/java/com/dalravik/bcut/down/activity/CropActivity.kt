/*
 * Lets the user play an audio file, pick a start and end on a crop view, and write that span to a
 * new mp3 with an FFmpeg command. The MediaModel comes in through the intent, and one MediaPlayer
 * is reset and prepared for it. The picker can swap in another file, which runs the same
 * preparation again. Crop view callbacks set startPos and endPos, and the seek bar shows the
 * position counted from startPos. While playing, a scheduled executor posts a message every 50 ms
 * to a main-looper handler, which updates the labels and rewinds to startPos once endPos is
 * reached.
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
import android.widget.SeekBar

import androidx.activity.result.ActivityResultLauncher

import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import rings.uwity.show.view.CropView
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_crop.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class CropActivity : BaseActivity(), CropView.Listener {

    /**
     * Set in initViews before preparePlayer reads it, and replaced when the picker returns a
     * different file.
     */
    private lateinit var mMediaModel: MediaModel
    /**
     * One player serves every file; preparePlayer resets it before each new data source.
     */
    private val player = MediaPlayer()
    /**
     * Set once the prepared branch has filled the labels and crop range, and cleared when a new
     * file is picked so that branch runs again.
     */
    private var isReady = false

    override fun getLayoutId(): Int = R.layout.activity_crop

    override fun initViews() {
        topbar.setTitle("裁剪")
        topbar.addLeftBackImageButton().setOnClickListener { finish() }

        // A missing extra gives null and the screen closes; the key matches the one start()
        // writes.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        mMediaModel = model

        preparePlayer()

        //关闭滑动返回
        var contentView = findViewById<View>(android.R.id.content)
        // Only a SwipeBackLayout as the content frame's first child is switched off; any other
        // layout is left as it is.
        val viewGroup = contentView as? ViewGroup
        viewGroup?.run {
            val rootView = getChildAt(0)
            if (rootView is SwipeBackLayout) {
                rootView.setEnableSwipeBack(false)
            }
        }
        // Posted so refreshView runs after the crop view has been laid out.
        crop_view.post { crop_view.refreshView() }

        // Only the first picked item is used, and picking the file already loaded changes nothing;
        // otherwise the resume position is cleared and the player is prepared again.
        val launcher = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicker) {
                val pickerModel = it.resultData[0]
                if (mMediaModel.path != pickerModel.path) {
                    mMediaModel = pickerModel
                    isReady = false
                    resumePos = 0
                    preparePlayer()
                }
            }
        }
        mix_no_tv.setOnClickListener(AudioPickListener(launcher))

        setupContainers(ad_top_container, ad_bottom_container)
    }

    /**
     * Opens the picker with the parameter from audio(); the result goes to the callback registered
     * in initViews.
     */
    private class AudioPickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) : View.OnClickListener {
        override fun onClick(v: View?) {
            launcher.launch(PickerMediaParameter().audio())
        }

    }

    /**
     * The crop command is queued on topbar, so it runs after layout and uses startPos and endPos
     * as they stand at that moment.
     */
    override fun onPostLoad() {
        super.onPostLoad()
        topbar.post {
            //开始裁剪
            startCropAfterPermission()
        }
    }

    /**
     * Kept so onDestroy can dispose a command that is still running.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    override fun onDestroy() {
        super.onDestroy()
        //关闭定时器
        stopTimer(true)
        // Ticks already queued would read the released player.
        handler.removeCallbacksAndMessages(null)
        player.release()
        subscriber?.dispose()
    }

    override fun onPause() {
        //播放暂停
        // The position is saved playing or not, so onResume returns to the place the user left.
        resumePos = player.currentPosition
        if (player.isPlaying) {
            play_iv.setImageResource(R.mipmap.ic_play)
            player.pause()
        }
        super.onPause()
    }

    private var resumePos: Int = 0
    override fun onResume() {
        super.onResume()
        // resumePos is 0 on first start and after a new file is picked, so playback then begins at
        // the file's start.
        player.seekTo(resumePos)
    }

    /**
     * Both values are milliseconds on the player's timeline; endPos begins as the file duration.
     */
    private var startPos: Int = 0 //开始位置
    private var endPos: Int = 0 //结束位置

    //裁剪进度变化，需要定位播放位置
    override fun onUpdateTime(start: Int, end: Int) {
        // Seeking only when the start changes keeps a move of the end handle from jumping
        // playback.
        if (startPos != start) {
            startPos = start
            player.seekTo(startPos)
        }
        if (endPos != end) {
            endPos = end
        }
        tv_time2.text = MediaUtils.formatTime(endPos - startPos)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaUtils.formatTime(startPos)}"
        // Example: start 2000 and end 12000 give a seek bar max of 10000 and a selected length of
        // ten seconds.
        sb_music.max = endPos - startPos
    }

    private fun preparePlayer() {
        // prepare blocks until the source is loaded, so the player can be used as soon as this
        // returns.
        player.reset()
        player.setDataSource(mMediaModel.path)
        player.isLooping = false
        player.prepare()

        //装载完成
        player.setOnPreparedListener {
            if (!isReady) {
                //时间
                val endTime = MediaUtils.formatTime(player.duration)
                tv_crop.text = "已选：$endTime"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$endTime"

                tv_time1.text = "00:00:00"
                tv_time2.text = endTime
                sb_music.max = player.duration
                sb_music.progress = 0
                //裁剪控件
                crop_view.setListener(player.duration, this)
                startPos = 0
                endPos = player.duration

                isReady = true
            }
        }

        //播放完成
        player.setOnCompletionListener {
            play_iv.setImageResource(R.mipmap.ic_play)
        }

        //显示文件名
        tv_title.text = mMediaModel.name

        //播放监听
        play_iv.setOnClickListener {
            // Pausing leaves the timer ticking; starting calls startTimer, which returns at once
            // if it already runs.
            if (player.isPlaying) {
                play_iv.setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                play_iv.setImageResource(R.mipmap.ic_pause)
                player.start()
                //开启定时器
                startTimer()
            }
        }
        //进度监听
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                // Progress counts from startPos: a thumb at 3000 with startPos 5000 seeks to 8000
                // ms.
                player.seekTo(sb_music.progress + startPos)
            }

        })
        //确定
        crop_btn.setOnClickListener {
            // Spans under 1000 ms only show a warning; otherwise startAction runs once the storage
            // permission is granted.
            if (endPos - startPos >= 1000) {
                //裁剪
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        startAction()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            } else {
                showTimedWarning(topbar, "裁剪时长最短1秒钟")
            }
        }
    }

    //开始裁剪
    private fun startCropAfterPermission() {
        showTip("裁剪中")
        //生成文件名
        val file = FileNameUtils.createFileName()
        //输出目录
        val musicPath = App.getContext().musicPath
        // The output gets a newly generated name inside the app's music folder.
        val outputPath = "$musicPath/$file.mp3"
        //指令
        val command = RxFFmpegCommandList()
        command.append("-i")
        command.append(mMediaModel.path)
        command.append("-ss")
        // Times are passed in whole seconds, so integer division drops the milliseconds: start
        // 2500 and end 12300 give -ss 2 and -t 9.
        command.append((startPos / 1000).toString())
        command.append("-t")
        command.append(((endPos - startPos) / 1000).toString())
        command.append(outputPath)
        subscriber = object : RxFFmpegSubscriber() {
            // On success the new file is added to the media library and the screen closes.
            override fun onFinish() {
                dismissTipDialog()
                //添加到媒体库
                MediaUtils.scanFile(context, outputPath)
                toast("已保存")
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Crop-progress: $progress")
            }

            override fun onCancel() {
                println("Crop-onCancel")
            }

            // On error the progress tip is dismissed and the screen stays open.
            override fun onError(message: String?) {
                dismissTipDialog()
                showTimedTip(topbar, "音频有误或已被处理过！")
            }

        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(command.build())
            .subscribe(subscriber!!)
    }

    //进度条进度监听，Handler
    private var isSeeking = false
    private val handler: ProgressHandler = ProgressHandler()

    /**
     * Bound to the main looper, so the view and player calls below run on the UI thread even
     * though the ticks come from executor threads.
     */
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the thumb is being dragged, ticks skip their updates so they do not move it
            // under the finger.
            if (isSeeking) return

            val curTime = player.currentPosition
            // A paused player keeps its place; only reaching endPos (or the file's end) rewinds.
            if (curTime < endPos) {
                tv_play.text = "播放：${MediaUtils.formatTime(curTime)}"
                // Example: startPos 5000 and position 8000 put the thumb at 3000.
                sb_music.progress = curTime - startPos
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(startPos)
                play_iv.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：${MediaUtils.formatTime(startPos)}"
                //恢复进度条到初始位置
                sb_music.progress = 0

            }
        }

    }

    /**
     * Null until the first startTimer; each start builds a new pool.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private var isTimerRunning = false
    private fun startTimer() {
        if (isTimerRunning) return
        // The flag is set before stopTimer so that call does not return early; its finally block
        // then creates the executor that the !! below needs.
        isTimerRunning = true
        //开启时要关闭上一次任务
        stopTimer(false)
        isTimerRunning = true
        // The first tick fires at once, then every 50 ms; the task only posts a message, and the
        // handler does all the work.
        executor!!.scheduleAtFixedRate({
            handler.sendEmptyMessage(0)
        }, 0, 50, TimeUnit.MILLISECONDS)
    }

    /**
     * shutdown, under the executor's default policy, stops the periodic task. With isFinal true,
     * as in onDestroy, the executor stays null; with false it is replaced by a fresh pool of two
     * threads.
     */
    private fun stopTimer(isFinal: Boolean) {
        if (!isTimerRunning) return
        isTimerRunning = false
        try {
            executor?.let {
                it.shutdown()
                executor = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (!isFinal) {
                executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    companion object {
        /**
         * A null context does nothing; the model travels under the "Model" key that initViews
         * reads.
         */
        fun start(context: Context?, mediaModel: MediaModel) {
            context?.startActivity<CropActivity>("Model" to mediaModel)
        }
    }
}
