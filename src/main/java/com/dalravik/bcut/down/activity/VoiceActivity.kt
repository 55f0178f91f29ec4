/*
 * Lets the user trim an audio file, preview voice effects on it and save the trimmed, effected
 * result as a new WAV file. One MediaPlayer serves every step: reloadFromModel loads the source,
 * reloadFromPath plays the source or an FFmpeg preview, and the crop view's onUpdateTime callback
 * sets the millisecond range used by playback, the seek bar and the save. Previews run FFmpeg over
 * the whole source into a temporary file, while saveCutAudio applies crop and effect to the source
 * in one command. A 50 ms timer posts ticks to ProgressHandler on the main thread, which updates
 * the display and rewinds at the crop end.
 */
package com.dalravik.bcut.down.activity

import android.annotation.SuppressLint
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.adapter.TransformTypeAdapter
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.data.TransformTypes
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
class VoiceActivity : BaseActivity(), CropView.Listener {

    private val mediaPlayer: MediaPlayer = MediaPlayer()
    private lateinit var mMediaModel: MediaModel
    /**
     * Crop range in milliseconds, set from the crop view; endPosition - startPosition is the seek
     * bar's maximum and the length the save cuts.
     */
    private var startPosition = 0
    private var endPosition = 0
    private var savedPosition = 0
    /**
     * Path the player currently plays: empty until a preview or "no effect" is chosen, the source
     * path after "no effect", otherwise a temporary FFmpeg output that is deleted when replaced,
     * or on save.
     */
    private var currentPath: String = ""
    /**
     * Cleared before each load so the prepared listener sets up the display only once for that
     * load.
     */
    private var playerReady = false
    /**
     * True while the user drags the seek bar, so ticks don't move the thumb under the finger.
     */
    private var seeking = false
    /**
     * Lets startProgressTimer schedule only one periodic task; resetTimerExecutor also relies on
     * it and returns at once when it is false.
     */
    private var timerRunning = false
    /**
     * Effect row used by both FFmpeg commands; it changes only when a non-zero row is chosen, so
     * after "no effect" it keeps the last effect row, while the save button refuses row 0.
     */
    private var selectedIndex = 0
    private lateinit var mAdapter: TransformTypeAdapter
    /**
     * Created by resetTimerExecutor; null before the first start and after onDestroy stops the
     * timer.
     */
    private var progressExecutor: ScheduledThreadPoolExecutor? = null
    private val progressHandler = ProgressHandler()
    /**
     * Holds the latest FFmpeg run, preview or save, so onDestroy can dispose it.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Created on the first view() call; maps view ids to the views found for them.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun getLayoutId(): Int = R.layout.activity_voice

    override fun initViews() {
        (view(R.id.top_bar) as QMUITopBarLayout).setTitle("变声")
        (view(R.id.top_bar) as QMUITopBarLayout).addLeftBackImageButton().setOnClickListener { finish() }

        // Without a model there is nothing to edit, so the activity finishes and initViews returns
        // before any player or listener setup.
        mMediaModel = intent.getParcelableExtra("Model") ?: run { finish(); return }
        // Runs before bindListeners, which creates mAdapter; reloadFromModel itself doesn't use
        // the adapter.
        reloadFromModel()

        bindListeners()

        // Swipe-back is turned off only when the first child of the content frame is a
        // SwipeBackLayout; other layouts are left as they are.
        val rootView = findViewById<View>(android.R.id.content)
        if (rootView is ViewGroup) {
            val contentRoot = rootView.getChildAt(0)
            if (contentRoot is SwipeBackLayout) {
                contentRoot.setEnableSwipeBack(false)
            }
        }

        (view(R.id.crop_view) as CropView).post { (view(R.id.crop_view) as CropView).refreshView() }

        // Ignores a cancelled pick and a re-pick of the same path; otherwise switches the model,
        // forces a fresh one-time setup on prepare and moves the effect list back to row 0.
        val pickerLauncher = registerForActivityResult(PickerMediaContract()) {
            if (!it.isPicker) return@registerForActivityResult
            // Only the first picked item is used.
            val model = it.resultData[0]
            if (mMediaModel.path == model.path) return@registerForActivityResult
            // After "no effect" currentPath is the old file itself, which is no preview to delete.
            if (currentPath == mMediaModel.path) currentPath = ""
            mMediaModel = model
            playerReady = false
            savedPosition = 0
            reloadFromModel()
            // Only the adapter's row is reset; selectedIndex keeps its old value until another
            // effect row is chosen.
            mAdapter.selectIndex(0)
        }
        (view(R.id.ll_pick_audio) as LinearLayout).setOnClickListener(AudioPickListener(pickerLauncher))

        setupContainers(view(R.id.fl_banner1) as FrameLayout, view(R.id.fl_banner2) as FrameLayout)
    }

    override fun onPostLoad() {
        super.onPostLoad()
        (view(R.id.top_bar) as QMUITopBarLayout).post { saveCutAudio() }
    }

    // Looks up a view by id, caching the result (including a missing view).
    fun view(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var found = viewCache!![id]
        if (found == null) {
            found = findViewById(id)
            viewCache!![id] = found
        }
        return found
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the tick timer without preparing a new executor.
        resetTimerExecutor(true)
        // Disposes the last FFmpeg run, if any, so its callbacks no longer reach this destroyed
        // activity.
        ffmpegSubscriber?.dispose()
        // Ticks already posted would read the released player.
        progressHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onPause() {
        // Remembered, playing or paused, so onResume can seek back to the same point (a new pick
        // sets it to 0).
        savedPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A fresh activity seeks to 0; after onPause it returns to the remembered point.
        mediaPlayer.seekTo(savedPosition)
    }

    /**
     * Called by the crop view with the range in ms. Only a moved start seeks the player there; the
     * seek bar then runs from 0 to the range length, e.g. start 2000 and end 7500 give a maximum
     * of 5500 and a selected time of formatTime(5500).
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (startPosition != startTime) {
            startPosition = startTime
            mediaPlayer.seekTo(startTime)
        }
        if (endPosition != endTime) endPosition = endTime

        (view(R.id.tv_time2) as TextView).text = MediaUtils.formatTime(endPosition - startPosition)
        (view(R.id.tv_crop) as TextView).text = "已选：${(view(R.id.tv_time2) as TextView).text}"
        (view(R.id.tv_play) as TextView).text = "播放：${MediaUtils.formatTime(startPosition)}"
        (view(R.id.sb_music) as SeekBar).max = endPosition - startPosition
    }

    /**
     * Loads the source synchronously; once prepared, labels, seek bar and crop view are reset to
     * the full duration, so the crop range becomes 0 to duration.
     */
    private fun reloadFromModel() {
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mMediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        mediaPlayer.setOnPreparedListener {
            if (playerReady) return@setOnPreparedListener
            val duration = MediaUtils.formatTime(mediaPlayer.duration)
            (view(R.id.tv_crop) as TextView).text = "已选：${duration}"
            (view(R.id.tv_play) as TextView).text = "播放：00:00:00"
            (view(R.id.tv_all) as TextView).text = "全部：${duration}"
            (view(R.id.tv_time1) as TextView).text = "00:00:00"
            (view(R.id.tv_time2) as TextView).text = duration
            (view(R.id.sb_music) as SeekBar).max = mediaPlayer.duration
            (view(R.id.sb_music) as SeekBar).progress = 0
            (view(R.id.crop_view) as CropView).setListener(mediaPlayer.duration, this)
            // The crop range starts as the whole file, matching the crop view just given the
            // duration.
            startPosition = 0
            endPosition = mediaPlayer.duration
            playerReady = true
        }
        mediaPlayer.setOnCompletionListener {
            (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
        }
        (view(R.id.tv_title) as TextView).text = mMediaModel.name
    }

    /**
     * Plays currentPath from the start: the listener is set before prepare, and once prepared it
     * clicks the play button, which starts the player and the tick timer.
     */
    private fun reloadFromPath() {
        playerReady = false
        mediaPlayer.reset()
        mediaPlayer.setDataSource(currentPath)
        mediaPlayer.isLooping = false
        mediaPlayer.setOnPreparedListener {
            if (playerReady) return@setOnPreparedListener
            (view(R.id.tv_play) as TextView).text = "播放：00:00:00"
            (view(R.id.tv_time1) as TextView).text = "00:00:00"
            (view(R.id.sb_music) as SeekBar).progress = 0
            // The crop range stays the source file's, which the save cuts.
            playerReady = true
            (view(R.id.btn_play) as QMUIAlphaImageButton).performClick()
        }
        mediaPlayer.setOnCompletionListener {
            (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
        }
        mediaPlayer.prepare()
    }

    private fun bindListeners() {

        (view(R.id.btn_play) as QMUIAlphaImageButton).setOnClickListener {
            // Toggles playback; starting also starts the tick timer, which then keeps ticking
            // while paused.
            if (mediaPlayer.isPlaying) {
                (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startProgressTimer()
            }
        }

        (view(R.id.sb_music) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) { seeking = true }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                // The seek bar counts from the crop start, so the player position is progress plus
                // startPosition: with start 2000 and progress 1500 it seeks to 3500.
                mediaPlayer.seekTo((view(R.id.sb_music) as SeekBar).progress + startPosition)
            }
            // The shown time is the offset from the crop start, not the file position.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                (view(R.id.tv_time1) as TextView).text = MediaUtils.formatTime(progress)
            }
        })

        mAdapter = TransformTypeAdapter(TransformTypes.getEffectTypes())
        // Any click first pauses playback. Row 0 plays the untouched source; another row renders
        // that effect with FFmpeg. Nothing else happens when selectIndex returns false.
        mAdapter.setOnItemClickListener { _, _, position ->
            if (mediaPlayer.isPlaying) {
                (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            }
            if (mAdapter.selectIndex(position)) {
                if (position != 0) {
                    selectedIndex = position
                    applyVoiceTransform()
                } else {
                    currentPath = mMediaModel.path
                    reloadFromPath()
                }
            }
        }

        (view(R.id.recycler_voice) as RecyclerView).layoutManager = GridLayoutManager(this, 4)
        ((view(R.id.recycler_voice) as RecyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        (view(R.id.recycler_voice) as RecyclerView).adapter = mAdapter

        (view(R.id.btn_save) as QMUIAlphaImageButton).setOnClickListener {
            // Refused at row 0, and when the crop is under 1000 ms, e.g. start 2000 and end 2800
            // give 800; otherwise storage permission is requested and startAction runs once
            // granted.
            if (mAdapter.selectedIndex == 0) {
                showTimedWarning(view(R.id.top_bar) as QMUITopBarLayout, "没有变声，无需保存")
            } else if (endPosition - startPosition < 1000) {
                showTimedWarning(view(R.id.top_bar) as QMUITopBarLayout, "裁剪时长最短1秒钟")
            } else {
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        startAction()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        }
    }

    /**
     * Builds "-i source [-filter_complex cmd] output.wav" with no crop, writing to the temporary
     * directory; a null or empty cmd gives a plain conversion of the source.
     */
    private fun applyVoiceTransform() {
        showTip("变声中")
        val outputPath = App.getContext().tempPath + "/" + FileNameUtils.createFileName() + ".wav"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mMediaModel.path)
        val effect = mAdapter.getItem(selectedIndex)
        if (!effect.cmd.isNullOrEmpty()) {
            commands.append("-filter_complex")
            commands.append(effect.cmd)
        }
        commands.append(outputPath)

        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Voice-change-onFinish")
                dismissTipDialog()
                // The previous preview is deleted before switching, but never the source, and
                // nothing is deleted while no preview exists yet.
                if (currentPath.isNotEmpty() && currentPath != mMediaModel.path) {
                    FileNameUtils.deleteFile(currentPath)
                }
                currentPath = outputPath
                reloadFromPath()
            }
            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-change-progress: $progress")
            }
            override fun onCancel() { println("Voice-change-onCancel") }
            // On failure the player keeps its previous file and currentPath stays unchanged.
            override fun onError(message: String?) {
                dismissTipDialog()
                showTimedTip(view(R.id.top_bar) as QMUITopBarLayout, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build())
            .subscribe(ffmpegSubscriber!!)
    }

    /**
     * Cuts the crop range from the source and applies the selected effect in one FFmpeg run,
     * writing to the music directory.
     */
    private fun saveCutAudio() {
        showTip("保存中")
        val outputPath = App.getContext().musicPath + "/" + FileNameUtils.createFileName() + ".wav"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mMediaModel.path)
        commands.append("-ss")
        // -ss and -t take whole seconds from integer division, dropping the milliseconds: start
        // 2500 and end 9900 give -ss 2 and -t 7.
        commands.append("${startPosition / 1000}")
        commands.append("-t")
        commands.append("${(endPosition - startPosition) / 1000}")

        // Uses selectedIndex, the last chosen effect row.
        val effect = mAdapter.getItem(selectedIndex)
        if (!effect.cmd.isNullOrEmpty()) {
            commands.append("-filter_complex")
            commands.append(effect.cmd)
        }
        commands.append(outputPath)

        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Voice-save-onFinish")
                dismissTipDialog()
                // The preview's temporary output is deleted, but never the original file.
                if (currentPath != mMediaModel.path) FileNameUtils.deleteFile(currentPath)
                // Registers the new file with the media scanner before the activity closes.
                MediaUtils.scanFile(context, outputPath)
                Toast.makeText(this@VoiceActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }
            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-save-progress: $progress")
            }
            override fun onCancel() { println("Voice-save-onCancel") }
            override fun onError(message: String?) {
                // On failure the preview file is kept and the activity stays open.
                dismissTipDialog()
                showTimedTip(view(R.id.top_bar) as QMUITopBarLayout, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build())
            .subscribe(ffmpegSubscriber!!)
    }

    private fun startProgressTimer() {
        if (!timerRunning) {
            // Set first because resetTimerExecutor returns at once when the flag is false; the
            // reset then creates the executor.
            timerRunning = true
            resetTimerExecutor(false)
            // The reset cleared the flag; set again, the timer runs until onDestroy stops it.
            timerRunning = true
            // Ticks every 50 ms from the start; the task only posts a message, leaving all player
            // and view work to the main-thread handler.
            progressExecutor!!.scheduleAtFixedRate(object : Runnable {
                override fun run() { progressHandler.sendEmptyMessage(0) }
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    // Stops the running timer; unless stopOnly, a fresh executor is prepared for the next start.
    private fun resetTimerExecutor(stopOnly: Boolean) {
        // With no running timer there is nothing to stop and no new executor is made.
        if (!timerRunning) return
        timerRunning = false
        try {
            if (progressExecutor != null) {
                progressExecutor!!.shutdown()
                progressExecutor = null
            }
            if (stopOnly) return
        } catch (e: Exception) {
            e.printStackTrace()
            if (stopOnly) return
        } finally {
            // Runs even after the early returns above: with stopOnly false a new two-thread
            // executor is always left in place, with stopOnly true the field stays null.
            if (!stopOnly) progressExecutor = ScheduledThreadPoolExecutor(2)
        }
    }

    /**
     * Handles each tick on the main looper. Inside the crop range the seek bar shows the offset
     * from the crop start, e.g. start 2000 and position 4500 give progress 2500.
     */
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking) return
            val currentPos = mediaPlayer.currentPosition
            // The position is compared with the crop end, not the file end. Once playback passes
            // it (a completed player stands at its end), the player rewinds to the crop start; a
            // paused player keeps its position.
            if (currentPos < endPosition) {
                (view(R.id.tv_play) as TextView).text = "播放：${MediaUtils.formatTime(currentPos)}"
                (view(R.id.sb_music) as SeekBar).progress = currentPos - startPosition
            } else {
                if (mediaPlayer.isPlaying) mediaPlayer.pause()
                mediaPlayer.seekTo(startPosition)
                (view(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
                (view(R.id.tv_play) as TextView).text = "播放：${MediaUtils.formatTime(startPosition)}"
                (view(R.id.sb_music) as SeekBar).progress = 0
            }
        }
    }
}
