/*
 * Shows the saved works of one record type in a vertical list, loaded from LitePal on a background
 * thread and passed back to the UI thread. Tapping a row opens a video preview, toggles audio
 * playback, or opens an image viewer, depending on the record's type. Tapping the check icon flips
 * that record's selection flag. The delete button collects the checked records, asks for
 * confirmation, then removes each one from the database and the adapter. One MediaPlayer is shared
 * across plays, and playingPosition tracks the row that is sounding.
 */
package rings.uwity.show.activity

import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalravik.bcut.down.R
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.activity.PreviewVideoActivity
import com.doris.media.picker.model.MediaPickerPreviewParameter

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_ring_works_list.*

import org.jetbrains.anko.startActivity
import org.litepal.LitePal

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.entity.RecordModel

class RingWorksListActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_ring_works_list

    /**
     * Overwritten in init by the "position" intent extra, which defaults to 0, and used as the
     * type filter in loadData's query.
     */
    private var recordType = RecordModel.AUDIO  //选择的菜单项

    private var mediaPlayer: MediaPlayer? = null
    private lateinit var mAdapter: BaseQuickAdapter<RecordModel, BaseViewHolder>
    /**
     * Adapter index of the row whose audio is playing, or -1 when none is. Tapping the same index
     * again stops playback instead of restarting it.
     */
    private var playingPosition = -1

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener(this::onBackClick)
        topBar.setTitle("我的作品")

        my_rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Must be set before loadData runs at the end of init, because the query reads it.
        recordType = intent.getIntExtra("position", 0)

        // Audio rows get a fixed icon, and other types load their path through Glide. The row
        // shows only the file name, so a path "/a/b/c.mp3" shows "c.mp3".
        mAdapter = object : BaseQuickAdapter<RecordModel, BaseViewHolder>(R.layout.item_audio) {
            override fun convert(helper: BaseViewHolder, data: RecordModel) {
                val type = data.type
                val img = helper.getView<ImageView>(R.id.item_img)
                if (type == RecordModel.AUDIO) {
                    helper.setImageResource(R.id.item_img, R.mipmap.icon_music)
                } else {
                    Glide.with(this@RingWorksListActivity).load(data.path)
                        .into(img)
                }

                if (data.isChecked) {
                    helper.setImageResource(R.id.item_img_check, R.mipmap.icon_item_checked)
                } else {
                    helper.setImageResource(R.id.item_img_check, R.mipmap.icon_item_unchecked)
                }

                helper.setText(R.id.tv_name, File(data.path).name)
                helper.setText(R.id.tv_date, data.time)
            }
        }

        my_rv.adapter = mAdapter
        mAdapter.setOnItemClickListener(this::onItemClick)
        // Only the check icon is registered, so only it reaches onItemCheckClick. A tap elsewhere
        // on the row goes to onItemClick.
        mAdapter.addChildClickViewIds(R.id.item_img_check)
        mAdapter.setOnItemChildClickListener(this::onItemCheckClick)
        loadData()

        ib_del.setOnClickListener(this::onDeleteClick)
    }

    private fun loadData() {
        showLoading()
        Thread(Runnable {
            // The type is passed as a string argument, so a recordType of 1 queries with "1".
            val list = LitePal.where("type=?", recordType.toString())
                .find(RecordModel::class.java)
            // Views and the adapter must be touched on the UI thread, so the result is posted back
            // here.
            runOnUiThread {
                onDataLoaded(list)
            }
        }).start()
    }

    private fun onDataLoaded(data: List<RecordModel>) {
        dismissLoadingDialog()
        // Both branches set both views, so a reload always leaves the empty state consistent with
        // the data.
        if (data.isEmpty()) {
            tv_no_data.visibility = View.VISIBLE
            ib_del.visibility = View.GONE
        } else {
            tv_no_data.visibility = View.GONE
            ib_del.visibility = View.VISIBLE
        }
        // A mutable copy is given because the adapter later removes items from it in
        // onConfirmDelete.
        mAdapter.setNewInstance(data.toMutableList())
    }

    private fun onBackClick(view: View){
        finish()
    }

    /**
     * <p>
     * 点击进入播放
     *
     */
    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val model = mAdapter.getItem(i)
        when (model.type) {
            RecordModel.VIDEO -> {
                val parameter = MediaPickerPreviewParameter()
                parameter.path = model.path
                PreviewVideoActivity.start(this, parameter)
            }
            RecordModel.AUDIO -> {
                // A second tap on the playing row stops it. A tap on a different row switches
                // playback, because playAudio resets the shared player.
                if (playingPosition == i) {  //停止
                    stopAudio()
                } else {
                    playingPosition = i
                    playAudio(model.path)
                }
            }
            else -> {
                // Any type other than video or audio is treated as an image and opened with a
                // one-element list holding its path.
                val imgs = arrayListOf(model.path)
                startActivity<ShowActivity>("data" to imgs, "position" to i, "preview" to true)
            }
        }
    }

    private fun onItemCheckClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val checked = mAdapter.getItem(i).isChecked
        // Only the in-memory flag changes, and only that row is redrawn.
        mAdapter.getItem(i).isChecked = !checked
        mAdapter.notifyItemChanged(i)
    }

    private fun onDeleteClick(view: View) {  //删除
        val checkedRecords = arrayListOf<RecordModel>()
        mAdapter.data.forEach {
            if (it.isChecked) checkedRecords.add(it)
        }
        // With nothing checked, no dialog is shown.
        if (checkedRecords.size == 0) return
        val builder = QMUIDialog.MessageDialogBuilder(context)
        builder.setMessage("是否要删除选中的记录？")
        builder.addAction("取消", this::onCancelDelete)
        // The lambda captures the list built above, so the rows deleted are the ones checked when
        // the button was pressed.
        builder.addAction("确定") { dialog, index -> onConfirmDelete(checkedRecords, dialog, index) }
        builder.show()
    }

    private fun onCancelDelete(dialog: QMUIDialog, i: Int){
        dialog.dismiss()
    }

    private fun onConfirmDelete(checkedRecords: ArrayList<RecordModel>, dialog: QMUIDialog, i: Int) {
        dialog.dismiss()
        checkedRecords.forEach {
            it.delete()
            // The record is removed from the adapter by object, not by index, so the positions
            // that shift during the loop do not matter.
            mAdapter.remove(it)
        }
        showSuccessTip(topBar, "删除成功")
        // Only the empty case needs handling, because deleting can only shrink the list.
        if (mAdapter.data.size == 0) {
            tv_no_data.visibility = View.VISIBLE
            ib_del.visibility = View.GONE
        }
    }

    /**
     * One player is reused: reset returns it to the idle state so a new data source can be set.
     * The path is the saved work's file, and prepare blocks until it is ready.
     */
    private fun playAudio(path: String) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer!!.reset()
            } else {
                mediaPlayer = MediaPlayer()
            }
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer!!.setDataSource(path)
            mediaPlayer!!.prepare();

            mediaPlayer!!.start();
        } catch (e: IOException) {
            dismissLoadingDialog()
            e.printStackTrace()
        }
    }

    private fun stopAudio() {
        // stop leaves the player in the stopped state. The next playAudio call resets it before
        // setting a new source.
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            playingPosition = -1
            dismissLoadingDialog()
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen stops playback and clears playingPosition.
        stopAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null-safe call covers the case where nothing was ever played.
        mediaPlayer?.release()
    }
}
