/*
 * Plays an audio file, lets the user pick a time window with a CropView and a target format from a
 * grid, and runs ffmpeg to write that cut under the app's musicPath. initViews reads the
 * MediaModel from the intent, and preparePlayer connects the player, seek bar, format grid and
 * convert button. While playing, a scheduled executor posts a message every 50 ms to
 * PlaybackHandler on the main thread. PlaybackHandler moves the seek bar relative to startTime and
 * rewinds at endTime. startTime and endTime are player positions in milliseconds, shared by the
 * handler, the seek bar, onUpdateTime and the ffmpeg command.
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
import android.widget.SeekBar
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.adapter.TransformTypeAdapter
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.TransformTypeModel
import rings.uwity.show.view.CropView
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_transform.*
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class TransformActivity : BaseActivity(), CropView.Listener {
    /**
     * 播放器
     */
    private val mediaPlayer:MediaPlayer = MediaPlayer()

    /**
     * 定时器执行器
     */
    private var executor: ScheduledThreadPoolExecutor? = null

    /**
     * 定时器是否在运行
     */
    private var progressTimerRunning:Boolean = false

    /**
     * 是否正在拖动进度条
     */
    private var seeking:Boolean = false

    /**
     * 暂停时的播放点
     */
    private var savedPosition:Int = 0

    /**
     * 音频实例
     */
    private lateinit var mediaModel:MediaModel

    /**
     * 转换的音频格式
     */
    private lateinit var transformType:TransformTypeModel

    /**
     * 截取开始时间
     */
    private var startTime:Int = 0

    /**
     * 截取结束时间
     */
    private var endTime:Int = 0

    /**
     * 是否初始化完成
     */
    private var prepared:Boolean = false

    /**
     * ffmpeg任务订阅
     */
    private var subscriber:RxFFmpegSubscriber? = null

    /**
     * One handler, fed by the progress timer; onDestroy clears its queue.
     */
    private val playHandler = PlaybackHandler()

    @Suppress("DEPRECATION")
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            // Ticks are ignored while the user drags the seek bar, so the thumb is not pulled away
            // from the finger.
            if(seeking) return
            val currentPosition:Int = mediaPlayer.currentPosition
            // Progress is relative to the crop start: with startTime 10000 and position 12500 the
            // bar shows 2500, out of a max of endTime - startTime.
            if (currentPosition < endTime){
                tv_play.text = "播放：${MediaUtils.formatTime(currentPosition)}"
                sb_music.progress = currentPosition - startTime
            }else{
                // Reaching endTime (a completed player stands at its end) pauses and rewinds to
                // startTime so playback stays inside the crop window. A paused player keeps its
                // position.
                if(mediaPlayer.isPlaying){
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(startTime)
                imgBtn_playback.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：${MediaUtils.formatTime(startTime)}"
                sb_music.progress = 0
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_transform
    }

    override fun initViews() {
        topBar.setTitle("格式转换")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // Without a MediaModel under "Model" there is nothing to play, so the screen closes before
        // any of the setup below runs.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if(model == null){
            finish()
            return
        }else{
            mediaModel = model
            preparePlayer()
        }

        val rootView:View = findViewById(android.R.id.content)
        //禁用侧滑返回功能
        if(rootView is ViewGroup && rootView.getChildAt(0) is SwipeBackLayout){
            (rootView.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // Posted to the view's queue, so refreshView runs after the current setup pass rather than
        // inline.
        cropView.post {
            cropView.refreshView()
        }

        //注册音频选取器回调
        val launcher = registerForActivityResult(PickerMediaContract()){ result ->
            if(result.isPicker){
                // Only the first picked item is used, and picking the same path again keeps the
                // current player and crop.
                val resultModel:MediaModel = result.resultData[0]
                if(mediaModel.path != resultModel.path){
                    mediaModel = resultModel
                    // Clearing prepared lets the prepared listener reset the labels, seek bar and
                    // crop range for the new file. savedPosition 0 makes onResume start it from
                    // the beginning.
                    prepared = false
                    savedPosition = 0
                    preparePlayer()
                }
            }
        }
        ll_selectAudio.setOnClickListener(AudioPickClickListener(launcher))

        setupContainers(fl_container, ll_handle)
    }

    override fun onPostLoad() {
        super.onPostLoad()

        // Posted on topBar, so startTransform runs from the message queue after onPostLoad
        // returns.
        topBar.post {
            startTransform()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // true shuts the executor down without creating a replacement.
        stopProgressTimer(true)

        // Disposes the stored subscription, so an ffmpeg run still in progress no longer reaches
        // this activity's callbacks.
        subscriber?.dispose()
        // Ticks already posted would read the released player.
        playHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onPause() {
        // The position is saved whether the player is playing or paused, so onResume can restore
        // it in both cases.
        savedPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying){
            imgBtn_playback.setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Resumes where onPause left off, whether the player was playing or paused (0 after a new
        // file is picked).
        mediaPlayer.seekTo(savedPosition)
    }

    /**
     * 刷新播放路径
     */
    private fun preparePlayer(){
        // reset returns the player to its idle state, so a second file can be set on the same
        // instance.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        // prepare blocks on the calling thread until the file is ready.
        mediaPlayer.prepare()
        mediaPlayer.setOnPreparedListener {
            // Guarded by prepared, so only the first preparation of a file resets the labels and
            // crop range. The picker clears the flag before preparing a new file.
            if(!prepared){
                mediaPlayer.apply {
                    //首次：未初始化全部信息
                    val duringTime = MediaUtils.formatTime(duration)
                    tv_crop.text = "已选：$duringTime"
                    tv_play.text = "播放：00:00:00"
                    tv_all.text = "全部：$duringTime"
                    tv_time1.text = "00:00:00"
                    tv_time2.text = duringTime
                    sb_music.max = duration
                    sb_music.progress = 0
                    // Hands the duration to cropView, whose onUpdateTime callbacks then set
                    // startTime and endTime.
                    cropView.setListener(duration,this@TransformActivity)
                    startTime = 0
                    endTime = duration
                    prepared = true
                }
            }
        }

        // Only the icon changes here; reaching endTime is handled by PlaybackHandler.
        mediaPlayer.setOnCompletionListener {
            imgBtn_playback.setImageResource(R.mipmap.ic_play)
        }

        tv_title.text = mediaModel.name
        imgBtn_playback.setOnClickListener {
            // Starting playback also starts the progress timer, which ignores repeat calls while
            // it runs. Pausing leaves the timer running.
            if(mediaPlayer.isPlaying){
                imgBtn_playback.setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            }else{
                imgBtn_playback.setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startProgressTimer()
            }
        }

        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{

            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Shows the offset within the crop window, since progress is measured from
                // startTime.
                val time = MediaUtils.formatTime(progress)
                tv_time1.text = time
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                seeking = false
                // Converts the bar's relative progress back to an absolute position: progress 2500
                // with startTime 10000 seeks to 12500.
                mediaPlayer.seekTo(sb_music.progress + startTime)
            }
        })

        val adapter = TransformTypeAdapter()
        // Starts with the adapter's preselected format, so transformType is set before any click.
        transformType = adapter.selectedItem
        adapter.setOnItemClickListener { _, _, position ->
            if(adapter.selectIndex(position)){
                transformType = adapter.getItem(position)
            }
        }
        recycler_transform.layoutManager = GridLayoutManager(this,3)
        (recycler_transform.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_transform.adapter = adapter

        imgBtn_transform.setOnClickListener {
            val sourcePath = mediaModel.path
            var tip:String
            // Case-insensitive suffix match: a source ending in .MP3 with type "mp3" is rejected
            // as unchanged.
            if(sourcePath.endsWith(transformType.type,true)){
                tip = "未改变格式，无需转换"
                showTimedWarning(topBar, tip)
            }else if((endTime - startTime) < 1000){
                tip = "裁剪时长最短1秒钟"
                showTimedWarning(topBar, tip)
            }else{
                //检查权限
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback{
                    // startAction runs only after the storage permission is granted.
                    override fun onGranted() {
                        startAction()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * 开始转换
     */
    private fun startTransform(){
        showTip("转换中")
        // The extension is the format type lowercased, appended to a generated name under the
        // app's musicPath.
        val outputName = "${App.getContext().musicPath}/${FileNameUtils.createFileName()}.${transformType.type.lowercase(Locale.CHINA)}"
        val list = RxFFmpegCommandList()
        list.append("-i")
        list.append(mediaModel.path)
        // -ss and -t are whole seconds from integer division. startTime 1500 and endTime 4700 give
        // -ss 1 and -t 3, so sub-second parts are dropped.
        list.append("-ss")
        list.append((startTime / 1000).toString())
        list.append("-t")
        list.append(((endTime - startTime) / 1000).toString())
        // Format options are split on single spaces and appended token by token; a null cmd adds
        // none.
        transformType.cmd?.split(" ")?.forEach {
            list.append(it)
        }
        list.append(outputName)

        val ffmpegSubscriber = object : RxFFmpegSubscriber(){
            override fun onFinish() {
                println("Transform-onFinish")
                dismissTipDialog()
                // On success the output path is passed to MediaUtils.scanFile, a Toast is shown
                // and the activity finishes.
                MediaUtils.scanFile(context, outputName)
                Toast.makeText(this@TransformActivity,"已保存",Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Transform-progress: $progress")
            }

            override fun onCancel() {
                //执行取消时触发
                println("Transform-onCancel")
            }

            override fun onError(message: String?) {
                // On error the dialog closes and a timed tip is shown, while the activity stays
                // open.
                dismissTipDialog()
                showTimedTip(topBar, "音频有误或已被处理过！")
            }
        }
        // Kept so onDestroy can dispose it.
        subscriber = ffmpegSubscriber
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(list.build())
            .subscribe(ffmpegSubscriber)
    }

    /**
     * 播放进度定时器
     */
    private fun startProgressTimer(){
        // The timer posts message 0 to playHandler every 50 ms at a fixed rate with no initial
        // delay. The flag makes repeat calls no-ops.
        if(!progressTimerRunning){
            progressTimerRunning = true
            // The flag is set first so stopProgressTimer passes its guard and builds a fresh
            // executor, which the !! below depends on. stopProgressTimer clears the flag, so it is
            // set again: the timer then runs until onDestroy stops it.
            stopProgressTimer(false)
            progressTimerRunning = true
            executor!!.scheduleAtFixedRate({
                playHandler.sendEmptyMessage(0)
            },0,50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing unless the timer flag is set. It shuts down the current executor. With release
     * false, a fresh two-thread executor replaces it for startProgressTimer to schedule on; with
     * release true, executor stays null.
     */
    private fun stopProgressTimer(release:Boolean){
        if(progressTimerRunning){
            progressTimerRunning = false
            try {
                if(executor != null){
                    executor!!.shutdown()
                    executor = null
                }
            }catch (e:Exception){
                e.printStackTrace()
            }finally {
                if(!release) {
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * Callback from cropView with the new window in milliseconds. Only a changed start moves the
     * playhead, so dragging the end leaves playback where it is, and PlaybackHandler then stops at
     * the new endTime.
     */
    override fun onUpdateTime(startTime:Int,endTime: Int) {
        if(this.startTime != startTime){
            this.startTime = startTime
            //剪切改变：改变播放点
            mediaPlayer.seekTo(startTime)
        }
        if(this.endTime != endTime) this.endTime = endTime

        // The labels and the seek bar max follow the window length: 10000 to 25000 gives a max of
        // 15000.
        tv_time2.text = MediaUtils.formatTime(this.endTime - this.startTime)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaUtils.formatTime(this.startTime)}"
        sb_music.max = this.endTime - this.startTime
    }
}
