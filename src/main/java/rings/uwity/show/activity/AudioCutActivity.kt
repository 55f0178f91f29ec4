package rings.uwity.show.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_cut_audio.*
import com.dalravik.bcut.down.App
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.entity.RecordModel
import rings.uwity.show.util.PlayerUtils
import rings.uwity.show.view.CropView

@SuppressLint("SetTextI18n")
class AudioCutActivity : BaseActivity(), CropView.Listener {
    private var released = false
    private var cropStart = 0
    private var cropEnd = 0
    private var maxFadeSeconds = 0
    private var fadeInSeconds = 0
    private var fadeOutSeconds = 0
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    private lateinit var mediaModel: MediaModel
    private var prepared = false
    override fun doAction() {
        super.doAction()
        topBar.post { saveAudio() }
    }

    private fun saveAudio() {
        showLoadingWithMessage("保存中")
        val name = App.getInstance().musicPath + "/" + FileNameUtils.createFileName() + ".mp3"
        val cmd = RxFFmpegCommandList()
        cmd.append("-ss")
        // Times are kept in milliseconds, and integer division truncates them to whole seconds.
        // For cropStart 2500 and cropEnd 9800, this gives -ss 2 and -t 7. Both stand before -i,
        // so the fades count from the start of the cut.
        cmd.append((cropStart / 1000).toString())
        cmd.append("-t")
        val temp = (cropEnd - cropStart) / 1000
        cmd.append(temp.toString())
        cmd.append("-i")
        cmd.append(mediaModel.path)
        if (fadeInSeconds != 0 || fadeOutSeconds != 0) {
            cmd.append("-af")
            // The fade-out start is measured from the start of the cut clip. With temp 7 and a 2 s
            // fade-out, st=5. afade reads d=0 as about a second, so a 0-second fade-in is left out.
            cmd.append((if (fadeInSeconds > 0) "afade=t=in:ss=0:d=$fadeInSeconds," else "") + "afade=t=out:st=" + (temp - fadeOutSeconds) + ":d=" + fadeOutSeconds)
        }
        cmd.append(name)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissLoadingDialog()
                MediaUtils.scanFile(context, name)
                val toast = Toast.makeText(this@AudioCutActivity, "已保存", Toast.LENGTH_SHORT)
                toast.show()
                setResult(RESULT_OK)
                RecordModel.addAudio(name).save()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            override fun onError(message: String) {
                dismissLoadingDialog()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(ffmpegSubscriber!!)
    }

    override fun init() {
        topBar.setTitle("音频裁剪")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }
        val mediaModel = intent.getParcelableExtra<MediaModel>("data")
        if (mediaModel == null) {
            finish()
            return
        }
        val max = (mediaModel.durationMs / 1000).toFloat()
        rule_view.setMaxValue(max)
        rule_view.setSelectedValue(max)
        // The property must be set before prepareMediaPlayer, which reads it.
        this.mediaModel = mediaModel
        prepareMediaPlayer()
        bindFadeButtons()
        crop_view.post { crop_view.refreshView() }
    }

    private val mediaPlayer = MediaPlayer()
    private fun bindFadeButtons() {
        // The reduceIn listener refers to addIn before addIn is assigned. This works because the
        // listener only runs on a click, after addIn is set below.
        lateinit var addIn: QMUIAlphaImageButton
        val reduceIn = qib_reduce_in.apply {
            // Counts start at 0, so they cannot be reduced yet.
            isEnabled = false
            setOnClickListener {
                fadeInSeconds--
                tv_time_in_v.text = "${fadeInSeconds}秒"
                addIn.isEnabled = true
                if (fadeInSeconds == 0) isEnabled = false
            }
        }
        addIn = qib_add_in.apply {
            setOnClickListener {
                fadeInSeconds++
                tv_time_in_v.text = "${fadeInSeconds}秒"
                reduceIn.isEnabled = true
                if (fadeInSeconds == maxFadeSeconds) isEnabled = false
            }
        }

        val reduceOut = qib_reduce_out.apply {
            isEnabled = false
            setOnClickListener {
                fadeOutSeconds--
                tv_time_out_v.text = "${fadeOutSeconds}秒"
                qib_add_out.isEnabled = true
                if (fadeOutSeconds == 0) isEnabled = false
            }
        }
        qib_add_out.apply {
            setOnClickListener {
                fadeOutSeconds++
                tv_time_out_v.text = "${fadeOutSeconds}秒"
                reduceOut.isEnabled = true
                if (fadeOutSeconds == maxFadeSeconds) isEnabled = false
            }
        }
    }

    private fun prepareMediaPlayer() {
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        mediaPlayer.setOnPreparedListener {
            // Guards the one-time setup, so cropEnd and the fade limit are only taken from the
            // full duration once.
            if (!prepared) {
                val time = PlayerUtils.formatHhMmSs(mediaPlayer.duration.toLong())
                tv_crop.text = time
                tv_crop_end.text = time
                sb_music.max = mediaPlayer.duration
                sb_music.progress = 0
                crop_view.setListener(mediaPlayer.duration, this)
                cropEnd = mediaPlayer.duration
                prepared = true
                // Caps each fade at a third of the length in whole seconds. For example, 10000 ms
                // allows 3 s, so both fades at their maximum never overlap.
                maxFadeSeconds = mediaPlayer.duration / 3000
                qib_add_in.isEnabled = maxFadeSeconds > 0
                qib_add_out.isEnabled = maxFadeSeconds > 0
            }
        }
        mediaPlayer.setOnCompletionListener {
            qib_play.setImageResource(R.mipmap.ic_play)
        }
        tv_name.text = mediaModel.name
        qib_play.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                qib_play.setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startTimer()
            }
        }
        qib_save.setOnClickListener {
            // Saving goes ahead only when a fade is set or the selection differs from the full
            // duration. Even then, the selection must be at least 1000 ms long.
            if (!(fadeInSeconds == 0 && fadeOutSeconds == 0)
                    || (cropEnd - cropStart).toLong() != mediaModel.durationMs) {
                if (cropEnd - cropStart < 1000) {
                    showWarningTip(topBar, "裁剪时长最短1秒钟")
                    return@setOnClickListener
                }
                requestAction()
            } else 
                 showWarningTip(topBar, "未改变，无需保存")
        }
    }

    private fun startTimer() {
        if (!timerRunning) {
            timerRunning = true
            // timerRunning must already be true here so that stopTimer runs its body, which leaves
            // a fresh executor in place; without it executor is still null on the first start and
            // the !! throws. stopTimer resets timerRunning to false, so it is set again: the timer
            // keeps running until onDestroy shuts it down, and later starts leave it as it is.
            stopTimer(false)
            timerRunning = true
            // Ticks every 50 ms from a pool thread. The handler carries the UI work onto the main
            // thread.
            executor!!.scheduleAtFixedRate(Runnable { progressHandler.sendEmptyMessage(0) }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    // Shuts the executor down; unless ending, a fresh executor is created for the next start
    private fun stopTimer(end: Boolean) {
        if (timerRunning) {
            timerRunning = false
            try {
                executor?.let {
                    it.shutdown()
                    executor = null
                }
                if (end) return
            } catch (e: Exception) {
                e.printStackTrace()
                if (end) return
            } finally {
                if (!end) {
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private val progressHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Skips ticks that are still queued once the player is no longer to be used.
            if (released) return
            val position = mediaPlayer.currentPosition
            if (mediaPlayer.isPlaying && position < cropEnd) {
                // Progress is relative to the selection, so the seek bar reads 0 at cropStart.
                sb_music.progress = position - cropStart
            } else if (position >= cropEnd) {
                // Playback has reached cropEnd (or the end of the file), so it rewinds to
                // cropStart. A paused player keeps its position.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(cropStart)
                qib_play.setImageResource(R.mipmap.ic_play)
                sb_music.progress = 0
            }
        }
    }
    private var executor: ScheduledThreadPoolExecutor? = null
    private var timerRunning = false

    override fun getLayoutId(): Int {
        return R.layout.activity_cut_audio
    }

    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (cropStart != startTime) {
            cropStart = startTime
            mediaPlayer.seekTo(startTime)
        }
        if (cropEnd != endTime) {
            cropEnd = endTime
        }
        tv_crop.text = PlayerUtils.formatHhMmSs((cropEnd - cropStart).toLong())
        tv_crop_start.text = PlayerUtils.formatHhMmSs(startTime.toLong())
        tv_crop_end.text = PlayerUtils.formatHhMmSs(endTime.toLong())
        // The limit follows the new selection, so both fades drop back to 0. Their reduce buttons
        // are disabled and their add buttons enabled when the limit allows a fade.
        maxFadeSeconds = (endTime - startTime) / 3000
        fadeOutSeconds = 0
        fadeInSeconds = 0
        tv_time_in_v.text = "${fadeInSeconds}秒"
        tv_time_out_v.text = "${fadeOutSeconds}秒"
        qib_reduce_in.isEnabled = false
        qib_reduce_out.isEnabled = false
        qib_add_in.isEnabled = maxFadeSeconds > 0
        qib_add_out.isEnabled = maxFadeSeconds > 0
        rule_view.setSelectedValue(((cropEnd - cropStart) / 1000).toFloat())
    }

    private var savedPosition = 0
    override fun onPause() {
        // The position is saved whether playing or paused, so onResume seeks back to where the
        // player was.
        savedPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer.seekTo(savedPosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true shuts the executor down without creating a replacement.
        stopTimer(true)
        released = true
        mediaPlayer.release()
        // Disposes the subscription so the save callbacks stop reaching this finished activity.
        ffmpegSubscriber?.dispose()
    }
}
