/*
 * Lets the user pick audio files, crop each one in its own list row and join the cropped parts
 * into one MP3. Rows are built from mergeList, which is kept in the same order as mediaModelList
 * and as the children of ll_music_list, so one index addresses all three. While a row plays, a
 * scheduled executor posts a message every 50 ms to playbackHandler, which pauses and rewinds that
 * row once it passes its crop end. Saving runs checkAndStartMerge; cutSegment then writes one temp
 * file per row in sequence, and mergeAudio concatenates them, records the result and finishes the
 * activity.
 */
package rings.uwity.show.activity

import android.Manifest
import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import com.dalravik.bcut.down.App
import rings.uwity.show.R
import rings.uwity.show.base.BaseActivity
import com.dalravik.bcut.down.entity.MergeModel
import rings.uwity.show.entity.RecordModel
import rings.uwity.show.util.PlayerUtils
import rings.uwity.show.view.CropView
import rings.uwity.show.view.RulerView

@SuppressLint("SetTextI18n")
class AudioMergeActivity : BaseActivity() {
    /**
     * Holds the FFmpeg subscriber of the step now running; cutSegment and mergeAudio each replace
     * it, and onDestroy disposes whichever is current.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    /**
     * Assigned in init from the intent before loadMergeList reads it; a picker result replaces its
     * contents in place.
     */
    private lateinit var mediaModelList: ArrayList<MediaModel>
    private lateinit var pickerAudio: ActivityResultLauncher<PickerMediaParameter>
    /**
     * Guards startTimer and stopTimer so a running poll is not scheduled twice and a stopped one
     * is not shut down twice.
     */
    private var isTimerRunning = false
    /**
     * Receives the poll messages sent from the scheduler thread and handles them on the main
     * looper, so it can touch players and views directly.
     */
    private val playbackHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // currentItemIndex is -1 until a play button is pressed, and a deletion can shrink the
            // list, so the index is range-checked before use.
            if (currentItemIndex in 0 until mergeList.size) {
                val mr = mergeList[currentItemIndex]
                val mediaPlayer = mr.mediaPlayer!!
                val endTime = mr.endTime
                val startTime = mr.startTime
                val currPosition = mediaPlayer.getCurrentPosition()
                // While the player is inside the crop range, playing or paused, nothing happens.
                // Once past endTime, or at the end of the file, it is paused and rewound to
                // startTime, so the next play starts at the crop start.
                if (currPosition < endTime) {
                    return
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause()
                    stopTimer()
                    // The row view is found by the same index as the model, relying on mergeList
                    // and the children of ll_music_list sharing order.
                    val itemView = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(currentItemIndex)
                    val playBtn = itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    playBtn.setImageResource(com.dalravik.bcut.down.R.mipmap.icon_play1)
                }
                mediaPlayer.seekTo(startTime)
            }
        }
    }
    /**
     * Created inside the finally block of stopTimer; startTimer calls stopTimer first so a fresh
     * executor exists before it schedules.
     */
    private var scheduler: ScheduledThreadPoolExecutor? = null
    private val mergeList = ArrayList<MergeModel>()
    /**
     * Index of the row whose player the poll watches; set by that row's play button.
     */
    private var currentItemIndex = -1
    /**
     * Paths of the cropped segments in row order, filled by cutSegment and joined by mergeAudio.
     */
    private val tempFiles = ArrayList<String>()
    /**
     * Joins all temp segments with FFmpeg's concat protocol and copies the audio stream without
     * re-encoding. For temp files a/temp0.mp3 and a/temp1.mp3 the input becomes
     * "concat:a/temp0.mp3|a/temp1.mp3". It relies on tempFiles being filled, which the chain
     * started by checkAndStartMerge does for at least two rows.
     */
    private fun mergeAudio() {
        val filePath = App.getInstance().getMusicPath() + "/" + FileNameUtils.createFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        val sb = StringBuffer("concat:")
        for (part in tempFiles) {
            sb.append(part)
            sb.append("|")
        }
        val merge = sb.toString()
        // Drops the trailing "|" that the loop adds after the last path.
        val substring = merge.substring(0, sb.length - 1)
        commands.append(substring)
        commands.append("-acodec")
        commands.append("copy")
        commands.append(filePath)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
               // Temp files are deleted off the main thread; the UI work afterwards is posted back
               // with runOnUiThread.
               thread {
                    for (part in tempFiles) {
                        FileNameUtils.deleteFile(part)
                    }
                   runOnUiThread {
                       dismissLoadingDialog()
                       // The new file is scanned into the media store and recorded before the
                       // activity returns RESULT_OK and closes.
                       MediaUtils.scanFile(context, filePath)
                       val toast = Toast.makeText(this@AudioMergeActivity, "保存成功~", Toast.LENGTH_SHORT)
                       toast.show()
                       setResult(RESULT_OK)
                       RecordModel.addAudio(filePath).save()
                       finish()
                   }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            // On failure the temp segments are deleted and the loading dialog closed, but the
            // activity stays open so the user can try again.
            override fun onError(message: String) {
                thread {
                    for (part in tempFiles) {
                        FileNameUtils.deleteFile(part)
                    }
                }
                dismissLoadingDialog()
                showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(subscriber)
    }

    /**
     * Rebuilds one row per merge model with its title, crop view, its own MediaPlayer, and add,
     * delete and play buttons. Click handlers capture the model rather than the loop index
     * wherever the index can change later.
     */
    private fun populateMusicList() {
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()

        for (i in mergeList.indices) {
            val mr = mergeList[i]
            val view: View = LayoutInflater.from(this).inflate(com.dalravik.bcut.down.R.layout.ring_item_music, findViewById(R.id.ll_music_list), false)

            val itemLine = view.findViewById<View>(com.dalravik.bcut.down.R.id.item_line)
            // Each row's add button reopens the picker with the current list preselected, once
            // storage permission is granted.
            val addBtn = view.findViewById<QMUIAlphaImageButton>(com.dalravik.bcut.down.R.id.item_ib_add)
            addBtn.visibility = View.VISIBLE
            addBtn.setOnClickListener {
                PermissionUtils.requestPermission(activity, object :
                    PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        val mediaPickerParameter = PickerMediaParameter()
                            .spanCount(1)
                            .audio()
                            .max(2)
                        pickerAudio.launch(mediaPickerParameter.pickerData(mediaModelList))
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
            // The divider is hidden under the last row only.
            if (i == mergeList.size - 1) {
                itemLine.visibility = View.INVISIBLE
            } else {
                itemLine.visibility = View.VISIBLE
            }
            // Posted so the crop view has been laid out before it is refreshed; odd-index rows
            // call changeImg2 first.
            view.findViewById<CropView>(R.id.crop_view1).post(Runnable {
                if (i % 2 == 1) view.findViewById<CropView>(R.id.crop_view1).changeImg2()
                view.findViewById<CropView>(R.id.crop_view1).refreshView()
            })
            view.findViewById<TextView>(R.id.tv_title1).text = mr.mediaModel.name
            // prepare() is synchronous, so each row's file is opened while the row is built, and a
            // file that cannot be opened throws here.
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(mr.mediaModel.path)
            mediaPlayer.isLooping = false
            mediaPlayer.prepare()
            // Wires the crop view to this row once, guarded by isPrepared, and then sets endTime
            // to the player's own duration.
            mediaPlayer.setOnPreparedListener { mp ->
                if (!mr.isPrepared) {
                    view.findViewById<TextView>(R.id.tv_time1).text = PlayerUtils.formatHhMmSs(mediaPlayer.duration.toLong())
                    view.findViewById<TextView>(R.id.tv_all).text = PlayerUtils.formatHhMmSs(mediaPlayer.duration.toLong())
                    // On each crop change, moving the start seeks the player there so playback
                    // resumes at the new start, while the end is only stored and enforced by the
                    // poll. The labels show start, end and kept length; start 5000 and end 20000
                    // ms give a 15 s length.
                    view.findViewById<CropView>(R.id.crop_view1).setListener(mp.duration) { startTime: Int, endTime: Int ->
                        if (mr.startTime != startTime) {
                            mr.startTime = startTime
                            mr.mediaPlayer?.seekTo(startTime)
                        }
                        if (mr.endTime != endTime) {
                            mr.endTime = endTime
                        }
                        val currentLabel = PlayerUtils.formatHhMmSs(startTime.toLong())
                        view.findViewById<TextView>(R.id.tv_time).text = currentLabel
                        view.findViewById<TextView>(R.id.tv_all).text = PlayerUtils.formatHhMmSs(endTime.toLong())
                        val durationLabel = PlayerUtils.formatHhMmSs((endTime - startTime).toLong())
                        view.findViewById<TextView>(R.id.tv_time1).text = durationLabel
                        updateRulerValues()
                    }
                    mr.endTime = mp.duration
                    mr.isPrepared = true
                }
            }
            // Completion only resets the icon; the poll handler does the rewind.
            mediaPlayer.setOnCompletionListener { mp ->
                view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(com.dalravik.bcut.down.R.mipmap.icon_play1)

            }
            // The player is stored on the model so other rows, the poll and onDestroy can reach
            // it.
            mr.mediaPlayer = mediaPlayer
            // Releases the player, then removes the model, its media entry and its row at one
            // index found by indexOf, because earlier rows may have been deleted since this row
            // was built. With no rows left, the save button is hidden and the add button shown
            // again.
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_delete1).setOnClickListener { v ->
                mr.mediaPlayer?.let {
                    if (it.isPlaying)
                        mr.mediaPlayer?.pause()
                }
                mr.mediaPlayer?.release()
                val mrIndex = mergeList.indexOf(mr)
                mediaModelList.removeAt(mrIndex)
                mergeList.removeAt(mrIndex)
                findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(mrIndex)
                if (mergeList.size == 0) {
                    findViewById<QMUIAlphaImageButton>(R.id.ib_add).visibility = View.VISIBLE
                    findViewById<QMUIAlphaImageButton>(R.id.ib_save).visibility = View.GONE
                }
                updateRulerValues()
            }
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener { v ->
                // 切换至此播放器，停止其他播放器
                for ((index, otherMr) in mergeList.withIndex()) {
                    if (otherMr != mr) {
                        otherMr.mediaPlayer?.let { otherPlayer ->
                            if (otherPlayer.isPlaying) {
                                otherMr.mediaPlayer?.pause()
                                val itemView = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                                itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                                    .setImageResource(com.dalravik.bcut.down.R.mipmap.icon_play1)
                            }
                        }
                    }
                }
                // The index is looked up now rather than taken from the loop variable, for the
                // same reason as in deletion.
                currentItemIndex = mergeList.indexOf(mr)
                // The poll is started before toggling; if it is already running, startTimer does
                // nothing.
                startTimer()

                if (mr.mediaPlayer?.isPlaying == true) {
                    mr.mediaPlayer?.pause()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                        .setImageResource(com.dalravik.bcut.down.R.mipmap.icon_play1)
                } else {
                    mr.mediaPlayer?.start()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                        .setImageResource(com.dalravik.bcut.down.R.mipmap.icon_pause1)
                }
            }
            findViewById<LinearLayout>(R.id.ll_music_list).addView(view)
        }
    }

    /**
     * Sums each file's full length for the ruler maximum and each crop length for the selected
     * value, both turned into whole seconds by integer division. Two files of 30000 and 45000 ms
     * cropped to 10000 and 20000 ms give a maximum of 75 and a selection of 30.
     */
    private fun updateRulerValues() {
        var totalDuration = 0
        var totalCutTime = 0
        for (mr in mergeList) {
            totalDuration = (totalDuration + mr.mediaModel.durationMs).toInt()
            totalCutTime = (totalCutTime + (mr.endTime - mr.startTime))
        }
        findViewById<RulerView>(R.id.rule_view).maxValue =  totalDuration / 1000
        findViewById<RulerView>(R.id.rule_view).setSelectedValue(totalCutTime / 1000)
    }

    /**
     * Requires at least two rows and at least 1000 ms kept in every crop; then, once storage
     * permission is granted, shows a loading dialog, clears old segment paths and starts cutting
     * from row 0.
     */
    private fun checkAndStartMerge() {
        if (mergeList.size < 2) {
             showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "请选择至少两个音频")
        } else {
            var isTimeValid = true
            for (mr in mergeList) {
                if (mr.endTime - mr.startTime < 1000) {
                    isTimeValid = false
                }
            }
            if (isTimeValid) {
                PermissionUtils.requestPermission(
                    activity, object :
                        PermissionUtils.PermissionCallback {
                        override fun onGranted() {
                            showNonCancelableLoadingWithMessage("合并中")
                            tempFiles.clear()
                            cutSegment(0)
                        }
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )

            } else {
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
            }
        }
    }

    /**
     * Creates one model per picked file with the crop spanning the whole file, in the order of
     * mediaModelList, then builds the rows and the ruler.
     */
    private fun loadMergeList() {
        mergeList.clear()
        for (media in mediaModelList) {
            val mergeModel = MergeModel(media)
            mergeModel.startTime = 0
            mergeModel.endTime = media.durationMs.toInt()
            mergeList.add(mergeModel)
        }
        populateMusicList()
        updateRulerValues()
    }

    override fun doAction() {
        super.doAction()
        // Posted to the top bar so the check runs on the main thread after the current message
        // finishes.
        findViewById<QMUITopBarLayout>(R.id.topBar).post { checkAndStartMerge() }
    }

    override fun getLayoutId(): Int {
        return com.dalravik.bcut.down.R.layout.ring_activity_merge
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("音频合并")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        // Registered in init, since the Activity Result API needs registration before the activity
        // starts. A picked result replaces the whole list, releasing every old player before the
        // rows are rebuilt.
        pickerAudio =
            registerForActivityResult(PickerMediaContract()) { result ->
                if (result.isPicker) {
                    mediaModelList.clear()
                    mediaModelList.addAll(result.resultData)
                    mergeList.forEach { it.mediaPlayer?.release() }
                    mergeList.clear()
                    findViewById<QMUIAlphaImageButton>(R.id.ib_add).visibility = View.GONE
                    findViewById<QMUIAlphaImageButton>(R.id.ib_save).visibility = View.VISIBLE
                    loadMergeList()
                }
            }
        findViewById<QMUIAlphaImageButton>(R.id.ib_add).setOnClickListener {
            val mediaPickerParameter = PickerMediaParameter()
                .spanCount(1)
                .audio()
                .max(2)
            pickerAudio.launch(mediaPickerParameter.pickerData(mediaModelList))
        }
        // A missing "data" extra starts the screen with an empty list.
        mediaModelList = intent.getParcelableArrayListExtra("data") ?: ArrayList()
        // Swipe-back is turned off when the content view's first child is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(
                false
            )
        }
        loadMergeList()
        findViewById<QMUIAlphaImageButton>(R.id.ib_save).setOnClickListener {
            requestAction()
        }
    }

    // Starts polling the current player every 50 ms so playback stops at the crop end
    private fun startTimer() {
        // Setting the flag before calling stopTimer makes stopTimer take its branch and create a
        // new executor in its finally block; the flag is set again afterwards because stopTimer
        // cleared it.
        if (!isTimerRunning) {
            isTimerRunning = true
            stopTimer() // Stop any existing timer
            isTimerRunning = true
            // Sends an empty message every 50 ms with no initial delay; the work itself happens in
            // playbackHandler on the main thread.
            scheduler!!.scheduleAtFixedRate({
                playbackHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Shutting down the executor cancels the periodic poll; whenever a running poll is stopped, a
     * new two-thread executor is made so startTimer can schedule on it.
     */
    private fun stopTimer() {
        if (isTimerRunning) {
            isTimerRunning = false
            try {
                if (scheduler != null) {
                    scheduler!!.shutdown()
                    scheduler = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                scheduler = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * Cuts row segmentIndex into a temp MP3 with its volume filter and, on success, chains to the
     * next row or, after the last row, to mergeAudio, so segments are made one at a time. Times
     * reach FFmpeg as whole seconds by integer division: start 2500 and end 5999 ms give -ss 2 and
     * -t 3.
     */
    private fun cutSegment(segmentIndex: Int) {
        val tempFile = App.getInstance().getTempPath() + "/temp" + segmentIndex + ".mp3"
        val mr = mergeList[segmentIndex]
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mr.mediaModel.path)
        commands.append("-ss")
        commands.append((mr.startTime / 1000).toString())
        commands.append("-t")
        commands.append(((mr.endTime - mr.startTime) / 1000).toString())
        commands.append("-af")
        commands.append("volume=${mr.volume}")
        commands.append(tempFile)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // The path is added only after FFmpeg finishes, so tempFiles stays in row order.
                tempFiles.add(tempFile)
                if (segmentIndex + 1 < mergeList.size) {
                    cutSegment(segmentIndex + 1)
                } else {
                    mergeAudio()
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            // An error ends the chain here; no further segments are cut and the loading dialog is
            // closed.
            override fun onError(message: String) {
                dismissLoadingDialog()
                showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(subscriber)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Temp segments are deleted on a background thread, while players are released and the
        // running FFmpeg subscriber is disposed below.
        thread {
            for (file in tempFiles) {
                FileNameUtils.deleteFile(file)
            }
        }
        // Stops the poll and drops queued poll messages so the handler no longer touches views or
        // players after destroy.
        stopTimer()
        playbackHandler.removeCallbacksAndMessages(null)
        mergeList.forEach { it.mediaPlayer?.release() }
        subscriber?.let {
            it.dispose()
        }
    }

    /**
     * Pausing the activity pauses every playing player; the poll timer is left as it is.
     */
    override fun onPause() {
        super.onPause()
        // 播放器暂停
        for (mr in mergeList) {
            mr.mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                }
            }
        }
    }
}
