/*
 * Lets the user pick up to two audio files, trim each one, set its volume, preview it and save
 * them joined into one MP3. A picker result rebuilds mergeList and its parallel mediaList, and
 * refreshMusicList inflates one row per MergeModel whose CropView1, SeekBar and buttons write trim
 * bounds and volume back into that model and drive its MediaPlayer. Merging runs as an FFmpeg
 * chain: cutSegment trims and rescales each entry in order into a numbered temp file, then
 * concatSegments joins the temp files by stream copy under musicPath and deletes them. The lists
 * and the row views share one index order, which deletion, preview and pausing rely on.
 */
package com.dalravik.bcut.down.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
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
import com.dalravik.bcut.down.entity.MergeModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.entity.PickerMediaResult
import com.dalravik.bcut.down.view.CropView1
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlin.concurrent.thread

/**
 * Holds the selection, per-row playback state and the FFmpeg job in progress, and releases players
 * and disposes the job when destroyed.
 */
@SuppressLint("SetTextI18n")
class MergeActivity : BaseActivity() {

    /**
     * Replaced at each FFmpeg step, so onDestroy disposes whichever command is running at that
     * moment.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    /**
     * Kept index-aligned with mediaList and with the children of ll_music_list; the delete handler
     * removes the same index from all three.
     */
    private val mergeList = ArrayList<MergeModel>()
    private val mediaList = ArrayList<MediaModel>()
    /**
     * Temp segment paths in merge order, filled by cutSegment and read by concatSegments.
     */
    private val pathList = ArrayList<String>()

    override fun getLayoutId(): Int = R.layout.activity_merge

    /**
     * Sets up the top bar and back button and turns off swipe-back when the content's first child
     * is a SwipeBackLayout.
     */
    override fun initViews() {
        (findCachedViewById(R.id.topbar) as QMUITopBarLayout).setTitle("合并")
        (findCachedViewById(R.id.topbar) as QMUITopBarLayout).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        val rootView = findViewById<View>(android.R.id.content)
        if (rootView is ViewGroup) {
            val mContentView = rootView.getChildAt(0)
            if (mContentView is SwipeBackLayout) {
                mContentView.setEnableSwipeBack(false)
            }
        }
        setupListeners()
        setupContainers(
            (findCachedViewById(R.id.fl_container1) as FrameLayout),
            (findCachedViewById(R.id.fl_container2) as FrameLayout)
        )
    }

    private fun setupListeners() {
        // Registered during setup, because the Activity Result API requires registration before
        // the activity reaches STARTED.
        var launcher =
            registerForActivityResult(PickerMediaContract(), object : ActivityResultCallback<PickerMediaResult> {
                override fun onActivityResult(result: PickerMediaResult) {
                    if (result.isPicker) {
                        // A picker result replaces the whole selection, and every MergeModel is
                        // rebuilt, so earlier trims and volumes are reset and the old players are
                        // released.
                        mediaList.clear()
                        mediaList.addAll(result.resultData)
                        mergeList.forEach { it.mediaPlayer?.release() }
                        mergeList.clear()
                        mediaList.forEach {
                            mergeList.add(MergeModel(it))
                        }
                        refreshMusicList()
                    }
                }
            })
        (findCachedViewById(R.id.ll_add_music) as LinearLayout).setOnClickListener {
            // Limits the picker to audio with at most two items and passes the current selection
            // along.
            launcher.launch(
                PickerMediaParameter().audio().max(2).pickerData(mediaList)
            )
        }
        (findCachedViewById(R.id.qib_save) as QMUIAlphaImageButton).setOnClickListener {
            // Each entry must span at least 1000 ms, so one segment of 999 ms blocks saving and
            // shows the minimum-duration warning instead.
            var canCrop = true
            mergeList.forEach {
                if (it.endTime - it.startTime < 1000) {
                    canCrop = false
                }
            }
            if (canCrop) {
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        startAction()
                    }

                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            } else {
                showTimedWarning(
                    findCachedViewById(R.id.topbar) as QMUITopBarLayout,
                    "裁剪时长最短1秒钟"
                )
            }
        }
    }

    /**
     * Rebuilds every row from mergeList, so it must run after mergeList changes; each call creates
     * and prepares a new MediaPlayer per entry.
     */
    private fun refreshMusicList() {
        (findCachedViewById(R.id.ll_music_list) as LinearLayout).removeAllViews()
        mergeList.forEachIndexed { index, mergeModel ->
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_music, (findCachedViewById(R.id.ll_music_list) as LinearLayout), false)
            // Odd rows (the second, fourth and so on) get the alternate slider images and the
            // #FB476A colour to tell the tracks apart.
            if (index % 2 == 1) {
                itemView.findViewById<CropView1>(R.id.cropview).setCropMusicResource(R.mipmap.ic_crop_music2)
                itemView.findViewById<CropView1>(R.id.cropview).setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                itemView.findViewById<CropView1>(R.id.cropview).setCropRightResource(R.mipmap.ic_crop_slider_right2)
                itemView.findViewById<CropView1>(R.id.cropview).setViewColor(Color.parseColor("#FB476A"))
            }
            // Deferred to the view's message queue, so refreshView runs after the row has been
            // added rather than during inflation.
            itemView.findViewById<CropView1>(R.id.cropview).post {
                itemView.findViewById<CropView1>(R.id.cropview).refreshView()
            }
            itemView.findViewById<TextView>(R.id.tv_title1).text = mergeModel.mediaModel.name
            val mediaPlayer = MediaPlayer().apply {
                setDataSource(mergeModel.mediaModel.path)
                isLooping = false
                prepare()
                setOnPreparedListener {
                    // The isPrepared flag keeps the crop listener setup and endTime from being
                    // applied again if the model is prepared a second time.
                    if (!mergeModel.isPrepared) {
                        itemView.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                        itemView.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(it.duration)
                        itemView.findViewById<CropView1>(R.id.cropview).setListener(it.duration, object : CropView1.Listener {
                            override fun onUpdateTime(start: Int, end: Int) {
                                // Seeks only when the start handle moved, so dragging the end
                                // handle does not restart playback position.
                                if (mergeModel.startTime != start) {
                                    mergeModel.startTime = start
                                    mergeModel.mediaPlayer?.seekTo(start)
                                }
                                if (mergeModel.endTime != end) {
                                    mergeModel.endTime = end
                                }
                                itemView.findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(start)
                                itemView.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(end)
                            }
                        })
                        // A fresh entry covers the whole file, e.g. a 65000 ms track gets
                        // startTime 0 and endTime 65000.
                        mergeModel.endTime = it.duration
                        mergeModel.isPrepared = true
                    }
                }
                setOnCompletionListener {
                    itemView.findViewById<QMUIAlphaImageButton>(R.id.btn_preview).setImageResource(R.mipmap.ic_play1)
                }
            }
            mergeModel.mediaPlayer = mediaPlayer
            itemView.findViewById<QMUIAlphaImageButton>(R.id.btn_delete).setOnClickListener {
                if (mergeModel.mediaPlayer?.isPlaying == true) {
                    mergeModel.mediaPlayer?.pause()
                }
                mergeModel.mediaPlayer?.release()
                // The index is looked up at click time rather than captured from forEachIndexed,
                // because earlier deletions shift positions.
                val delIndex = mergeList.indexOf(mergeModel)
                mediaList.removeAt(delIndex)
                mergeList.removeAt(delIndex)
                (findCachedViewById(R.id.ll_music_list) as LinearLayout).removeViewAt(delIndex)
                // Fewer than two rows leaves nothing to merge, so the save button is hidden.
                if ((findCachedViewById(R.id.ll_music_list) as LinearLayout).childCount < 2) {
                    (findCachedViewById(R.id.qib_save) as QMUIAlphaImageButton).visibility = View.GONE
                }
            }

            itemView.findViewById<QMUIAlphaImageButton>(R.id.btn_preview).setOnClickListener {
                // Pauses any other playing player and resets its icon through the row at the same
                // index, so only one track previews at a time.
                mergeList.forEachIndexed { otherIndex, otherModel ->
                    if (otherModel != mergeModel && otherModel.mediaPlayer?.isPlaying == true) {
                        otherModel.mediaPlayer?.pause()
                        (findCachedViewById(R.id.ll_music_list) as LinearLayout).getChildAt(otherIndex)
                            .findViewById<QMUIAlphaImageButton>(
                                R.id.btn_preview
                            )
                            .setImageResource(R.mipmap.ic_play1)
                    }
                }
                if (mergeModel.mediaPlayer?.isPlaying == true) {
                    mergeModel.mediaPlayer?.pause()
                    itemView.findViewById<QMUIAlphaImageButton>(R.id.btn_preview).setImageResource(R.mipmap.ic_play1)
                } else {
                    mergeModel.mediaPlayer?.start()
                    itemView.findViewById<QMUIAlphaImageButton>(R.id.btn_preview).setImageResource(R.mipmap.ic_pause1)
                }
            }
            itemView.findViewById<SeekBar>(R.id.sb_m_1).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Maps the 0–100 bar to a gain factor, e.g. progress 50 becomes 0.5 and later
                    // the FFmpeg filter volume=0.5.
                    mergeModel.volume = progress / 100f
                    itemView.findViewById<TextView>(R.id.tv_volume_p1).text = "${progress}%"

                }

                override fun onStartTrackingTouch(p0: SeekBar?) {

                }

                override fun onStopTrackingTouch(p0: SeekBar?) {

                }
            })
            (findCachedViewById(R.id.ll_music_list) as LinearLayout).addView(itemView)
        }
        // The save button is shown only when at least two rows exist.
        if ((findCachedViewById(R.id.ll_music_list) as LinearLayout).childCount >= 2) {
            (findCachedViewById(R.id.qib_save) as QMUIAlphaImageButton).visibility = View.VISIBLE
        } else {
            (findCachedViewById(R.id.qib_save) as QMUIAlphaImageButton).visibility = View.GONE
        }
    }

    override fun onPostLoad() {
        super.onPostLoad()
        (findCachedViewById(R.id.topbar) as QMUITopBarLayout).post {
            startMerge()
        }
    }

    /**
     * Clears leftover paths from a previous run before starting the chain at the first entry.
     */
    private fun startMerge() {
        showTip("合并中")

        pathList.clear()

        cutSegment(0)
    }

    // Cuts each segment into a temp file one after another, then concatenates them
    private fun cutSegment(index: Int) {

        // One file per index, e.g. temp0.mp3 and temp1.mp3, so the segments keep merge order.
        val outputPath = "${App.getContext().tempPath}/temp$index.mp3"

        val mergeModel = mergeList[index]

        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mergeModel.mediaModel.path)
        commandList.append("-ss")
        // Milliseconds are truncated to whole seconds, e.g. startTime 2500 and endTime 9800 give
        // -ss 2 and -t 7.
        commandList.append((mergeModel.startTime / 1000).toString())
        commandList.append("-t")
        commandList.append(((mergeModel.endTime - mergeModel.startTime) / 1000).toString())
        commandList.append("-af")
        commandList.append("volume=${mergeModel.volume}")
        commandList.append(outputPath)

        // Each onFinish starts the next cut, so segments run strictly one after another and never
        // in parallel.
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                pathList.add(outputPath)
                // With two entries, finishing index 1 satisfies 2 >= 2 and hands over to
                // concatSegments.
                if (index + 1 >= mergeList.size) {
                    concatSegments()
                } else {
                    cutSegment(index + 1)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: ${progress}")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            // An error ends the chain there: no further segments are cut and the concat step never
            // runs.
            override fun onError(message: String?) {
                dismissTipDialog()
                showTimedTip(
                    findCachedViewById(R.id.topbar) as QMUITopBarLayout,
                    "音频有误或已被处理过！"
                )
            }
        }

        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .subscribe(subscriber)
    }

    private fun concatSegments() {
        val outputName = "${App.getContext().musicPath}/${FileNameUtils.createFileName()}.mp3"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        // Builds the FFmpeg concat protocol input, e.g. paths a and b give "concat:a|b|" before
        // trimming.
        val strBuffer: StringBuffer = StringBuffer("concat:")
        pathList.forEach {
            strBuffer.append(it)
            strBuffer.append("|")
        }
        val temp: String = strBuffer.toString()
        // Drops the trailing separator, turning "concat:a|b|" into "concat:a|b".
        commandList.append(temp.substring(0, strBuffer.length - 1))
        // Copies the audio stream without re-encoding, relying on the segments sharing one MP3
        // format.
        commandList.append("-acodec")
        commandList.append("copy")
        commandList.append(outputName)

        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {

                // Temp files are deleted off the main thread, then dialog, scan, toast and finish
                // run back on the UI thread.
                thread {
                    //delete temp files
                    pathList.forEach {
                        FileNameUtils.deleteFile(it)
                    }
                    runOnUiThread {
                        dismissTipDialog()
                        MediaUtils.scanFile(
                            context, outputName
                        )
                        Toast.makeText(this@MergeActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: ${progress}")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            override fun onError(message: String?) {
                // Temp cleanup runs in the background while the dialog is dismissed and the tip
                // shown right away.
                thread {
                    //delete temp files
                    pathList.forEach {
                        FileNameUtils.deleteFile(it)
                    }
                }
                dismissTipDialog()
                showTimedTip(
                    findCachedViewById(R.id.topbar) as QMUITopBarLayout,
                    "音频有误或已被处理过！"
                )
            }
        }

        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .subscribe(subscriber)
    }

    /**
     * Created on first use; maps view ids to found views to avoid repeated findViewById calls.
     */
    private var viewCache: HashMap<Int, View?>? = null
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        // A cached null counts as a miss, so an id not found earlier is looked up again on the
        // next call.
        var valueView: View? = viewCache!![id]
        if (valueView == null) {
            valueView = findViewById<View>(id)
            viewCache!![id] = valueView
        }
        return valueView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running FFmpeg command so its callbacks do not touch a destroyed activity.
        if (subscriber != null) {
            subscriber!!.dispose()
        }
        // Every row owns a native player, and each one is released here.
        mergeList.forEach { it.mediaPlayer?.release() }
    }

    override fun onPause() {
        super.onPause()
        // Pauses whatever is playing and resets that row's icon by index, so playback does not
        // continue in the background.
        mergeList.forEachIndexed { index, item ->
            if (item.mediaPlayer?.isPlaying == true) {
                item.mediaPlayer?.pause()
                (findCachedViewById(R.id.ll_music_list) as LinearLayout).getChildAt(index)
                    .findViewById<QMUIAlphaImageButton>(
                        R.id.btn_preview
                    )
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
    }
}
