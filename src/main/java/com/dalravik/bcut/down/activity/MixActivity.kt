/*
 * Lets the user pick up to five audio files, trim each one, set its volume, preview it and mix the
 * clips into a single mp3 with FFmpeg. Picker results fill mediaModels and a parallel mergeModels
 * list, and each inflated row reads and writes its own MergeModel, so both lists and the rows of
 * ll_music_list stay index-aligned through deletions. Mixing runs as a chain: trimClip handles one
 * clip at a time, and each finish starts the next clip. After the last clip, mixAndSave combines
 * the temp files, deletes them, scans the output and closes the screen. Each MergeModel holds a
 * MediaPlayer that is released when the selection is replaced, when its row is deleted or when the
 * activity is destroyed.
 */
package com.dalravik.bcut.down.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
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
import com.dalravik.bcut.down.entity.MergeModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.view.CropView1
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class MixActivity : BaseActivity() {
    /**
     * Reassigned at every FFmpeg step, so it always refers to the most recently started command,
     * which onDestroy disposes.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    /**
     * The two lists are kept the same length and order, so a MergeModel's index is also its
     * MediaModel's index and its row's child index.
     */
    private val mediaModels = ArrayList<MediaModel>()
    private val mergeModels = ArrayList<MergeModel>()
    /**
     * Temp file paths in clip order; mixAndSave uses their count as the amix input count.
     */
    private val tempPaths = ArrayList<String>()

    override fun getLayoutId(): Int = R.layout.activity_mix

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).apply {
            setTitle("混合")
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        // Turns off the swipe-to-finish gesture only when the content view's first child is a
        // SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }
        initListeners()
        setupContainers(findViewById(R.id.fl_container1), findViewById(R.id.fl_container2))
    }

    override fun onPostLoad() {
        super.onPostLoad()
        // Posting defers mixing until the top bar's queued message runs on the main thread, after
        // this load step returns.
        findViewById<QMUITopBarLayout>(R.id.topbar).post { startMixing() }
    }

    private fun initListeners() {
        val resultLauncher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                // mergeModels is rebuilt one-to-one from the new selection, which discards earlier
                // trim and volume settings (releasing the old players) and keeps indices matching
                // mediaModels.
                mediaModels.clear()
                mediaModels.addAll(result.resultData)
                mergeModels.forEach { it.mediaPlayer?.release() }
                mergeModels.clear()
                mediaModels.forEach { media -> mergeModels.add(MergeModel(media)) }
                rebuildMusicList()
            }
        }
        findViewById<LinearLayout>(R.id.ll_pick_music).setOnClickListener {
            // Allows at most five audio files and passes the current selection so the picker opens
            // with it preselected.
            resultLauncher.launch(PickerMediaParameter().audio().max(5).pickerData(mediaModels))
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Each clip must keep at least 1000 ms, so 2000..2900 fails and 2000..3000 passes; an
            // empty list passes because all() is true on no elements.
            val valid = mergeModels.all { it.endTime - it.startTime >= 1000 }
            if (valid) {
                PermissionUtils.requestPermission(
                    this,
                    object : PermissionUtils.PermissionCallback {
                        override fun onGranted() { startAction() }
                    },
                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                )
            } else {
                showTimedWarning(findViewById(R.id.topbar), "裁剪时长最短1秒钟")
            }
        }
    }

    private fun startMixing() {
        showTip("混合中")
        // Cleared first because trimClip appends one path per clip, and stale entries would add
        // extra amix inputs.
        tempPaths.clear()
        trimClip(0)
    }

    // Cuts each clip to its selected range and volume into a temp file, one after another
    private fun trimClip(index: Int) {
        // The index in the name gives each clip its own file, for example temp0.mp3 and temp1.mp3.
        val tempPath = App.getContext().tempPath + "/temp$index.mp3"
        tempPaths.add(tempPath)
        val mergeModel = mergeModels[index]
        val command = RxFFmpegCommandList().apply {
            append("-i")
            append(mergeModel.mediaModel.path)
            append("-ss")
            // Integer division truncates to whole seconds: startTime 2500 and endTime 7800 give
            // -ss 2 and -t 5, since 5300 / 1000 is 5.
            append((mergeModel.startTime / 1000).toString())
            append("-t")
            append(((mergeModel.endTime - mergeModel.startTime) / 1000).toString())
            append("-af")
            // The volume is the seek bar fraction, so 75% becomes "volume=0.75".
            append("volume=${mergeModel.volume}")
            append(tempPath)
        }
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Clips run strictly one after another; only the last clip's finish triggers
                // mixAndSave, which keeps tempPaths complete and in order.
                if (index + 1 >= mergeModels.size) {
                    mixAndSave()
                } else {
                    trimClip(index + 1)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                System.out.println("Mix-change-onCancel")
            }

            // Any failure ends the chain, because neither the next clip nor the mix is started.
            override fun onError(message: String) {
                dismissTipDialog()
                showTimedTip(findViewById(R.id.topbar), "音频有误或已被处理过！")
            }
        }
        subscriber?.let { RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(it) }
    }

    // Mixes all temp files into one mp3, then removes the temp files
    private fun mixAndSave() {
        val outputPath = App.getContext().musicPath + "/" + FileNameUtils.createFileName() + ".mp3"
        val command = RxFFmpegCommandList().apply {
            tempPaths.forEach { path -> append("-i"); append(path) }
            append("-filter_complex")
            // rb_mix1 checked gives duration=longest, otherwise shortest; with three temp files
            // the filter is "amix=inputs=3:duration=longest".
            val durationType = if (findViewById<RadioButton>(R.id.rb_mix1).isChecked) "longest" else "shortest"
            append("amix=inputs=${tempPaths.size}:duration=$durationType")
            append("-f")
            append("mp3")
            append(outputPath)
        }
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Temp files are deleted off the main thread, and then the dialog, media scan,
                // toast and finish run back on the UI thread.
                thread {
                    tempPaths.forEach { FileNameUtils.deleteFile(it) }
                    runOnUiThread {
                        dismissTipDialog()
                        MediaUtils.scanFile(context, outputPath)
                        Toast.makeText(this@MixActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Mix-progress: $progress")
            }

            override fun onCancel() {
                System.out.println("Mix-onCancel")
            }

            override fun onError(message: String) {
                dismissTipDialog()
                showTimedTip(findViewById(R.id.topbar), "音频有误或已被处理过！")
            }
        }
        subscriber?.let { RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(it) }
    }

    private fun rebuildMusicList() {
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        mergeModels.forEachIndexed { index, model ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_music1, findViewById(R.id.ll_music_list), false)
            // Odd rows (1, 3) get the alternate slider images and color, so neighbouring rows look
            // different.
            if (index % 2 == 1) {
                view.findViewById<CropView1>(R.id.crop_view).setCropMusicResource(R.mipmap.ic_crop_music2)
                view.findViewById<CropView1>(R.id.crop_view).setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                view.findViewById<CropView1>(R.id.crop_view).setCropRightResource(R.mipmap.ic_crop_slider_right2)
                view.findViewById<CropView1>(R.id.crop_view).setViewColor(Color.parseColor("#FB476A"))
            }
            // Posted so refreshView runs after the crop view has been attached and laid out.
            view.findViewById<CropView1>(R.id.crop_view).post { view.findViewById<CropView1>(R.id.crop_view).refreshView() }
            view.findViewById<TextView>(R.id.tv_title1).text = model.mediaModel.name
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(model.mediaModel.path)
            mediaPlayer.isLooping = false
            mediaPlayer.prepare()
            mediaPlayer.setOnPreparedListener {
                // The flag keeps the crop listener setup and the endTime reset to the first time
                // this model's player is prepared.
                if (!model.isPrepared) {
                    view.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                    view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(it.duration)
                    view.findViewById<CropView1>(R.id.crop_view).setListener(it.duration, object : CropView1.Listener {
                        override fun onUpdateTime(startTime: Int, endTime: Int) {
                            // Seeking only on a changed start moves preview playback to the new
                            // start without re-seeking on every end-slider move.
                            if (model.startTime != startTime) {
                                model.startTime = startTime
                                model.mediaPlayer?.seekTo(model.startTime)
                            }
                            if (model.endTime != endTime) {
                                model.endTime = endTime
                            }
                            view.findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(startTime)
                            view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(endTime)
                        }
                    })
                    // Before any drag, the clip spans 0 to its full duration in milliseconds.
                    model.endTime = it.duration
                    model.isPrepared = true
                }
            }
            mediaPlayer.setOnCompletionListener {
                view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play1)
            }
            model.mediaPlayer = mediaPlayer
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_delete).setOnClickListener {
                model.mediaPlayer?.let { player -> if (player.isPlaying) player.pause() }
                model.mediaPlayer?.release()
                // The same index is removed from both lists and from the row container, which
                // keeps them aligned; deleting the middle of three rows removes index 1 from each.
                val deleteIndex = mergeModels.indexOf(model)
                mediaModels.removeAt(deleteIndex)
                mergeModels.removeAt(deleteIndex)
                findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(deleteIndex)
                // Fewer than two rows leaves nothing to mix, so the save controls are hidden,
                // matching the check at the end of rebuildMusicList.
                if (findViewById<LinearLayout>(R.id.ll_music_list).childCount < 2) {
                    findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE
                    findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
                }
                updateDividers()
            }
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
                // Pauses any other playing row and resets its icon, so only one preview plays at a
                // time.
                mergeModels.forEachIndexed { otherIndex, mergeModel ->
                    if (mergeModel != model && mergeModel.mediaPlayer?.isPlaying == true) {
                        mergeModel.mediaPlayer?.pause()
                        findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(otherIndex)
                            .findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                            .setImageResource(R.mipmap.ic_play1)
                    }
                }
                if (model.mediaPlayer?.isPlaying == true) {
                    model.mediaPlayer?.pause()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play1)
                } else {
                    model.mediaPlayer?.start()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_pause1)
                }
            }
            view.findViewById<SeekBar>(R.id.sb_volume)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // SeekBar progress 0..100 maps to a volume factor of 0.0..1.0, which
                        // trimClip passes to FFmpeg.
                        model.volume = progress / 100.0f
                        view.findViewById<TextView>(R.id.tv_volume_p1).text = "$progress%"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
            // The first row has no divider above it; updateDividers reapplies this rule after a
            // deletion shifts the rows.
            view.findViewById<View>(R.id.v_line).visibility = if (index > 0) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.ll_music_list).addView(view)
        }
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2) {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.VISIBLE
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
        }
    }

    private fun updateDividers() {
        // Walks the rows in their current order, so the new first row loses its divider once the
        // row above it is removed.
        for (index in 0 until findViewById<LinearLayout>(R.id.ll_music_list).childCount) {
            findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                .findViewById<View>(R.id.v_line).visibility = if (index > 0) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the current FFmpeg command and frees every row's MediaPlayer.
        subscriber?.dispose()
        mergeModels.forEach { it.mediaPlayer?.release() }
    }

    override fun onPause() {
        super.onPause()
        // Pauses any playing preview and resets that row's icon, so the row shows play again when
        // the user returns.
        mergeModels.forEachIndexed { index, model ->
            if (model.mediaPlayer?.isPlaying == true) {
                model.mediaPlayer?.pause()
                findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
    }
}
