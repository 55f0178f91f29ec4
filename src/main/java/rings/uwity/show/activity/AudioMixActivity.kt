/*
 * Screen for mixing two audio files. Rows built from picked or passed-in media each get a crop bar
 * that sets a start and end in milliseconds, plus a play toggle and a delete button, while a ruler
 * shows total and selected seconds. Saving goes from doAction to saveFile, which needs at least
 * two rows; cutFile then checks that every range is at least one second and queues the rows whose
 * range differs from the full duration. cutAudioFile trims those rows one by one with FFmpeg, each
 * finish callback starting the next and collecting outputs in paths, and after the last row it
 * calls mix on the first two paths. mix blends them with amix, deletes the trimmed copies, records
 * the result and closes the screen, while one MediaPlayer serves every row, with play_position and
 * each row's isPrepared flag tracking which row is playing.
 */
package rings.uwity.show.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalravik.bcut.down.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.entity.PickerMediaResult
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import com.dalravik.bcut.down.App
import rings.uwity.show.R.id.ib_add
import rings.uwity.show.R.id.qib_save
import rings.uwity.show.R.id.rule_view
import rings.uwity.show.R.id.rv_audio
import rings.uwity.show.R.id.topBar
import rings.uwity.show.base.BaseActivity
import com.dalravik.bcut.down.entity.MergeModel
import rings.uwity.show.entity.RecordModel
import rings.uwity.show.util.PlayerUtils
import rings.uwity.show.view.CropView
import rings.uwity.show.view.RulerView
import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class AudioMixActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.ring_activity_mix
    private lateinit var adapter: BaseQuickAdapter<MergeModel, BaseViewHolder>
    private var productPath = ""
    /**
     * One player is reused for every row; it is reset before each new source and released in
     * onDestroy.
     */
    private val player = MediaPlayer()//播放器
    /**
     * Row index of the source loaded in player, or -1 when nothing is playing; stopPlayer uses it
     * to find the row to reset.
     */
    private var play_position = -1//正在播放的位置
    /**
     * Picked media backing the rows; set from the intent extra in init and refilled in place by
     * the picker result, and loadData rebuilds the rows from it.
     */
    private lateinit var models: ArrayList<MediaModel>
    /**
     * Holds only the most recent FFmpeg subscriber: each trim step and the mix replace it, so
     * onDestroy disposes whichever job is current.
     */
    private var subscription: RxFFmpegSubscriber? = null
    /**
     * Input files for mix, filled by cutFile with untouched sources and by cutAudioFile with
     * trimmed outputs.
     */
    private val paths = ArrayList<String>()
    override fun doAction() {
        super.doAction()
        // Posting defers saveFile to a later pass of the main thread's message queue.
        getCachedView<QMUITopBarLayout>(topBar)!!.post {
            saveFile()

        }
    }

    override fun init() {
        getCachedView<QMUITopBarLayout>(topBar)!!.setTitle("音频混合")
        getCachedView<QMUITopBarLayout>(topBar)!!.addLeftBackImageButton().setOnClickListener {
            doOnBackPressed()
        }
        //添加音频文件
        val pickerAudio = registerForActivityResult(PickerMediaContract()) { result: PickerMediaResult ->
            if (result.isPicker) {
                // Refilling in place keeps the same list object; the branch assigns a new one only
                // if models was never set.
                if (!::models.isInitialized) {
                    models = result.resultData
                } else {
                    models.clear()
                    models.addAll(result.resultData)
                }
                // loadData resets every row to its full range, so crops made before picking are
                // dropped.
                loadData()
            }
        }
        getCachedView<QMUIAlphaImageButton>(ib_add)!!.setOnClickListener {
            val parameter = PickerMediaParameter()
                .spanCount(1)
                .max(2)
                .audio()

            // max(2) caps the picker at two files, matching mix, which reads only two paths; the
            // current models are handed to the picker parameter.
            pickerAudio.launch(parameter.pickerData(models))
        }
        val contentRoot = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        if (contentRoot is SwipeBackLayout) {
            contentRoot.setEnableSwipeBack(false)
        }
        getCachedView<RecyclerView>(rv_audio)!!.layoutManager = LinearLayoutManager(this)
        adapter =  object :BaseQuickAdapter<MergeModel, BaseViewHolder>(R.layout.ring_item_music){
            override fun convert(holder: BaseViewHolder, item: MergeModel) {
                // The position is taken at bind time for the row's look. The crop listener below
                // is kept from the first bind, so it reads the row's position at each drag.
                val vt = getItemPosition(item)
                // The divider is hidden on the last row only; with two rows, index 1 equals
                // itemCount-1.
                holder.setGone(
                    R.id.item_line,
                    vt==itemCount-1

                )
                val cropView = holder.getView<CropView>(R.id.crop_view1)
                // Deferred until the view is laid out; odd rows (index 1, 3, ...) switch to the
                // second image before redrawing.
                cropView.post{
                    if (vt % 2 == 1) {
                        cropView.changeImg2()
                    }
                cropView.refreshView()
                }
                holder.setText(R.id.tv_title1, item.mediaModel.name)

                // Times are milliseconds, and the third label is the selected length: start 5,000
                // and end 12,000 give 7,000.
                val mStart = item.startTime.toLong()
                val mEnd = item.endTime.toLong()
                holder.setText(R.id.tv_time, PlayerUtils.formatHhMmSs(mStart))
                holder.setText(R.id.tv_all, PlayerUtils.formatHhMmSs(mEnd))
                holder.setText(R.id.tv_time1, PlayerUtils.formatHhMmSs(mEnd - mStart))

                // The crop bar gets the file length in ms as its range and reports start and end
                // in ms on each change.
                cropView.setListener(
                    item.mediaModel.durationMs.toInt(),
                    { start: Int, end: Int ->
                        val vt = holder.bindingAdapterPosition
                        holder.setText(R.id.tv_time, PlayerUtils.formatHhMmSs(start.toLong()))
                        holder.setText(R.id.tv_all, PlayerUtils.formatHhMmSs(end.toLong()))
                        holder.setText(R.id.tv_time1, PlayerUtils.formatHhMmSs(end.toLong() - start.toLong()))
                        // The end is always written back, but the start only when it moved, and
                        // only then is the player seeked, so dragging just the end leaves playback
                        // where it is.
                        adapter.getItem(vt).endTime = end
                        if (adapter.getItem(vt).startTime == start) {
                        } else {
                            adapter.getItem(vt).startTime = start
                            //改变播放器进度
                            changeProgress(vt)
                        }
                        // Ruler totals are recomputed after each drag.
                        updateRulerValues()

                    }
                )
            }
        }
        getCachedView<RecyclerView>(rv_audio)!!.adapter = adapter

        // A missing extra gives an empty list, so the screen still opens with no rows.
        models = intent.getParcelableArrayListExtra("data") ?: ArrayList()
        loadData()
        adapter.addChildClickViewIds(R.id.qib_play, R.id.qib_delete1)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.qib_delete1 -> {
                    //删除
                    models.remove(this.adapter.getItem(position).mediaModel)
                    this.adapter.removeAt(position)

                    // Every remaining row goes back to its full range, discarding its crop.
                    this.adapter.data
                        .forEach { mergeModel: MergeModel ->
                            mergeModel.endTime =
                                mergeModel.mediaModel.durationMs.toInt()
                            mergeModel.startTime = 0
                        }
                    // Rebinding every row refreshes the time labels and moves the hidden divider
                    // to the new last row.
                    this.adapter.notifyDataSetChanged()

                    //停止播放
                    stopPlayer(false)
                    updateRulerValues()
                }
                // Toggles playback of the tapped row.
                R.id.qib_play -> {
                    //去播放
                    play(position)
                }
            }
        }
        //保存音频
        getCachedView<QMUIAlphaImageButton>(qib_save)!!.setOnClickListener { v: View? -> requestAction() }
        getCachedView<QMUIAlphaImageButton>(qib_save)!!.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the current FFmpeg job, if any, before the player is released.
        subscription?.dispose()
        player.release()
    }

    override fun onStop() {
        super.onStop()
        // resetRow true also restores the playing row's icon and clears its isPrepared flag, so
        // the row shows as stopped on return.
        stopPlayer(true)
    }

    override fun doOnBackPressed() {
        // The file at productPath is removed before the normal back handling.
        FileNameUtils.deleteFile(productPath)
        super.doOnBackPressed()
    }


    /**
     * 保存
     */
    private fun saveFile() {
        // Mixing needs two inputs; with fewer rows a toast is shown and nothing runs.
        if (adapter.itemCount < 2) {
            val toast: Toast = Toast.makeText(this, "至少选择两个音频", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        //先裁剪
        cutFile()
    }
    private fun cutFile() {
        paths.clear()
        // Any range under 1,000 ms blocks the whole save; start 4,200 and end 5,000 give 800.
        var hasShortRange = false
        //标记还没有裁剪的文件
        val notCutModels = ArrayList<MergeModel>()
        val list = adapter.data
        for (mergeModel in list) {
            if (mergeModel.endTime - mergeModel.startTime < 1000) {
                hasShortRange = true
            }
        }


        if (hasShortRange) {
            showWarningTip(getCachedView<QMUITopBarLayout>(topBar)!!, "裁剪时长最短1秒钟")
        } else {
            //时长都符合要求，逐个裁剪
            for (mergeModel in list) {
                // A row whose range equals the whole file (start 0, end durationMs) is used as it
                // is; any other row is trimmed first. Untrimmed paths are added first, so the
                // order of paths can differ from the row order.
                if ((mergeModel.endTime - mergeModel.startTime).toLong() == mergeModel.mediaModel.durationMs) {

                    paths.add(mergeModel.mediaModel.path)

                } else {
                    notCutModels.add(mergeModel)
                }
            }
            // The loading dialog stays up until mix finishes or an FFmpeg error dismisses it.
            showLoading()
            // Starts the chain at index 0; with no rows to trim it goes straight to mix.
            cutAudioFile(
               notCutModels
                ,0
            )

        }
    }

    /**
     * 单个文件裁剪
     */

    private fun cutAudioFile(notCutModels: ArrayList<MergeModel>,index:Int) {

        // Past the last queued row, paths holds one file per row, and mix takes the first two, for
        // example [full A, trimmed B].
        if(index>=notCutModels.size){
            //说明裁剪完成了，可以去混合
            mix(
                paths[0],
                paths[1]
            )
            return
        }else{

            //运行到这里说明有音频需要裁剪
            val mergeModel = notCutModels[index]
            val start = mergeModel.startTime
            val end = mergeModel.endTime
            // Each trim gets a new file name in the app's music folder.
            val name = FileNameUtils.createFileName()
            val targetPath: String = App.getInstance().getMusicPath() + "/" + name + ".mp3"
            //裁剪音频:
            val fFmpegCmd = RxFFmpegCommandList()
            fFmpegCmd.append("-i")
            fFmpegCmd.append(mergeModel.mediaModel.path) //原文件地址
            fFmpegCmd.append("-ss")
            // Milliseconds become whole seconds by integer division: start 2,500 gives 2, and a
            // 3,700 ms range gives a length of 3.
            fFmpegCmd.append("" + start / 1000) //开始截取时间
            fFmpegCmd.append("-t")
            fFmpegCmd.append("" + (end - start) / 1000) //截取长度
            // -vn drops any video stream and -acodec mp3 re-encodes the audio as MP3.
            fFmpegCmd.append("-vn")
            fFmpegCmd.append("-acodec")
            fFmpegCmd.append("mp3") //输出编码为MP3
            fFmpegCmd.append(targetPath) //目标输出地址
            subscription = object : RxFFmpegSubscriber() {
                // Each finish records its output and recurses on the next index, so trims run one
                // after another and paths keeps their order.
                override fun onFinish() {
                    paths.add(targetPath)
                    cutAudioFile(
                        notCutModels
                        , index+1
                    )
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    System.out.println("Audio-progress: $progress")
                }

                override fun onCancel() {
                    System.out.println("Audio-onCancel")
                }

                override fun onError(message: String?) {
                    // An error ends the chain: the next index never starts and mix does not run.
                    runOnUiThread {
                        dismissLoadingDialog()
                        showErrorTip(
                            getCachedView<QMUITopBarLayout>(
                                topBar
                            )!!, "音频有误或已被处理过！"
                        )
                    }
                }
            }
            // The subscriber set above receives progress, finish, cancel and error for this
            // command.
            RxFFmpegInvoke.getInstance()
                .runCommandRxJava(fFmpegCmd.build())
                .subscribe(subscription!!)
        }
      
    }


    /**
     * 混音
     */
    private fun mix(audio1: String, audio2: String) {
        val name = FileNameUtils.createFileName()
        val targetPath: String = App.getInstance().getMusicPath() + "/" + name + ".mp3"

        val fFmpegCmd = RxFFmpegCommandList()
        fFmpegCmd.append("-i")
        fFmpegCmd.append(audio1)
        fFmpegCmd.append("-i")
        fFmpegCmd.append(audio2)
        fFmpegCmd.append("-filter_complex")
        // amix blends both inputs into one track; duration=longest makes the output as long as the
        // longer input.
        fFmpegCmd.append("amix=inputs=" + 2 + ":duration=" + "longest")
        fFmpegCmd.append("-f")
        fFmpegCmd.append("mp3")
        fFmpegCmd.append(targetPath)

        subscription = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // File deletion runs on a worker thread, and the UI and database work is posted
                // back to the main thread. Only the trimmed copies go; the user's own files stay.
                thread {
                    paths.filter { p -> adapter.data.none { it.mediaModel.path == p } }.forEach { FileNameUtils.deleteFile(it) }
                    runOnUiThread {
                        dismissLoadingDialog()
                        // Both the media scan and the stored record get the output path, and the
                        // result is set before finish so the caller receives RESULT_OK.
                        MediaUtils.scanFile(activity, targetPath)
                        val toast: Toast = Toast.makeText(
                            this@AudioMixActivity, "已保存",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                        setResult(RESULT_OK)
                        RecordModel.addAudio(targetPath).save()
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

            override fun onError(message: String?) {
                // The loading dialog is closed and an error tip is shown; the screen stays open.
                dismissLoadingDialog()
                showErrorTip(
                    getCachedView<QMUITopBarLayout>(topBar)!!,
                    "音频有误或已被处理过！"
                )

            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(fFmpegCmd.build())
            .subscribe(subscription!!)
    }

    /**
     * 去播放
     */
    private fun play(pos: Int) {
        //判断pos的模型的状态
        val model = adapter.getItem(pos)
        // isPrepared is flipped first: false means this tap starts playback, and true means it
        // stops it.
        val pre = adapter.getItem(pos).isPrepared
        adapter.getItem(pos).isPrepared = !pre
        val manager = getCachedView<RecyclerView>(rv_audio)!!.layoutManager
        // The row view may be off screen, in which case playButton is null and only the player and
        // the flag change.
        val itemView = manager!!.findViewByPosition(pos)
        val playButton = itemView?.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
        if (!pre) {
            //播放
            playButton?.setImageResource(R.mipmap.icon_pause1)
            // reset returns the shared player to idle, so a new source can be set even if another
            // row was loaded.
            player.reset()
            //播放路径
            player.setDataSource(model.mediaModel.path)
            //播放完的监听
            player.setOnCompletionListener {
                // On a natural end the row's icon and flag go back to stopped, while play_position
                // keeps its value.
                playButton?.setImageResource(R.mipmap.icon_play1)
                adapter.getItem(pos).isPrepared = false
            }
            player.isLooping = false
            // prepare is synchronous and blocks the main thread until the source is ready.
            player.prepare()
            player.start()
            play_position = pos
        } else {
            playButton?.setImageResource(R.mipmap.icon_play1)
            stopPlayer(false)
            play_position = -1
        }
    }

    /**
     * 停止播放
     */
    private fun stopPlayer(resetRow: Boolean) {
        // stop runs in every case, but the row's icon and flag are reset only with resetRow and a
        // playing row.
        player.stop()
        if (play_position != -1 && resetRow) {
            val manager =
                getCachedView<RecyclerView>(rv_audio)!!.layoutManager
            val itemView = manager!!.findViewByPosition(play_position)
            val playButton: AppCompatImageButton? = itemView?.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
            playButton?.setImageResource(R.mipmap.icon_play1)
            adapter.getItem(play_position).isPrepared = false
        }
        play_position = -1
    }

    /**
     * 改变音频进度
     */
    private fun changeProgress(vt: Int) {
        // Seeks only when this row is the one marked playing; startTime is in ms, the unit seekTo
        // takes.
        val currentPosition = adapter.getItem(vt).startTime
        if (adapter.getItem(vt).isPrepared) {
            player.seekTo(currentPosition)
        }
    }

    /**
     * 加载数据
     */
    private fun loadData() {
        // Each model becomes a row spanning the whole file, from 0 to its durationMs.
        val list = ArrayList<MergeModel>()
        models.forEach {


            val mergeModel = MergeModel(it)

            mergeModel.startTime=0
            mergeModel.endTime=it.durationMs.toInt()

            list.add(mergeModel)
        }
        // setList replaces all rows.
        adapter.setList(list)

        updateRulerValues()
    }

    /**
     * 更新ruleView时长
     */
    private fun updateRulerValues() {
        val items = adapter.data
        var totalDuration = 0
        var totalSelected = 0
        for (it in items) {
            // Both sums are in ms and become whole seconds: files of 65,400 and 30,900 ms give a
            // max of 96, and if the first is cut to 10,500 ms the selected value is 41,400 / 1000
            // = 41.
            totalDuration = totalDuration + it.mediaModel.durationMs.toInt()
            totalSelected = totalSelected + it.endTime - it.startTime
        }
        getCachedView<RulerView>(rule_view)!!.setMaxValue(totalDuration / 1000) //最大值
        getCachedView<RulerView>(rule_view)!!.setSelectedValue(totalSelected / 1000)
    }

    /**
     * View lookups are cached by id and entries are never cleared, so they stay bound to the
     * hierarchy present at the first lookup.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Callers apply !! to the result, expecting each id to exist in the layout with the requested
     * type.
     */
    fun <T : View> getCachedView(viewId: Int): T?{
        return viewCache.getOrPut(viewId) {
            this.findViewById(viewId)
        } as? T
    }
}
