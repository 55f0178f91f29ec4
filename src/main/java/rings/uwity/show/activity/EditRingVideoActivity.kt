package rings.uwity.show.activity

import android.graphics.Color
import android.view.View
import android.widget.Toast
import com.dalravik.bcut.down.App
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import kotlinx.android.synthetic.main.activity_edit_ring_video.*
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.entity.RecordModel
import rings.uwity.show.fragment.AppendVideoFragment
import rings.uwity.show.fragment.EditFragment
import rings.uwity.show.fragment.MixAudioToVideoFragment
import rings.uwity.show.fragment.SpeedFragment
import rings.uwity.show.util.FileUtils
import rings.uwity.show.util.PlayerUtils
import kotlin.concurrent.thread

/**
 * desc: 来电秀视频编辑 — shows the picked video; the panels (0 trim, 1 append, 2 music, 3 speed; the
 * "code" extra, the picker's request code, opens one first: 0 from the pen button, so trimming)
 * each make a new video that replaces the shown one, and the next panel works on it. Saving goes
 * through the base class's gate, then exports the video into the video folder and offers it as
 * the call show.
 */
class EditRingVideoActivity : MediaSaveActivity() {
    private var currentPath = ""

    override fun getLayoutId(): Int = R.layout.activity_edit_ring_video

    override fun initViews() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("编辑视频")
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).apply {
            setTextColor(Color.parseColor("#4ABAFF"))
            setOnClickListener { startAction() }
        }
        if (!loadMediaPath()) {
            finish()
            return
        }
        showVideo(mediaPath)
        tv_cut.setOnClickListener { openPanel(0) }
        tv_append.setOnClickListener { openPanel(1) }
        tv_music.setOnClickListener { openPanel(2) }
        tv_speed.setOnClickListener { openPanel(3) }
        openPanel(intent.getIntExtra("code", 0))
    }

    override fun onPostLoad() {
        super.onPostLoad()
        AdCloseCallBackAction(this).invoke()
    }

    // Public, so that AdCloseCallBackAction can show the export tip.
    public override fun showTip(text: String) {
        super.showTip(text)
    }

    private fun showVideo(path: String) {
        currentPath = path
        video_view.setVideoPath(path)
        video_view.setOnPreparedListener { mp ->
            mp.isLooping = true
            video_view.start()
        }
    }

    private fun openPanel(code: Int) {
        val panel: BaseFragment = when (code) {
            1 -> AppendVideoFragment(this, currentPath)
            2 -> MixAudioToVideoFragment(this, currentPath)
            3 -> SpeedFragment(this, currentPath)
            else -> EditFragment(this, currentPath)
        }
        ll_tools.visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(R.id.fl_panel, panel).commitAllowingStateLoss()
    }

    fun pausePlayback() {
        if (video_view.isPlaying) video_view.pause()
    }

    /** Closes the open panel and shows the panel buttons again. */
    fun closeEditPanel() {
        supportFragmentManager.findFragmentById(R.id.fl_panel)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        ll_tools.visibility = View.VISIBLE
    }

    /** A panel's new video: it is shown from now on and the panel closes. */
    fun onVideoEdited(path: String) {
        showVideo(path)
        closeEditPanel()
    }

    /** Copies the shown video into the video folder, records it, then offers it as the call show. */
    fun exportVideo() {
        val dest = App.getInstance().videoPath + "/vid_" + FileNameUtils.createFileName() + ".mp4"
        thread {
            val copied = FileUtils.copyFile(currentPath, dest)
            if (copied) RecordModel.addVideo(dest).save()
            runOnUiThread {
                dismissTipDialog()
                if (!copied) {
                    Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                MediaUtils.scanFile(this, dest)
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
                PlayerUtils.setRingtoneWithPermission(this, dest) {
                    Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
