/*
 * Shows one path handed in through open. A path containing ".mp4" plays as a looping video with a
 * cover image loaded by Glide, and any other path is shown as an image. Both buttons close the
 * screen, and the layout's preview labels and name and address text are hidden.
 */
package rings.uwity.show.activity

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import com.dalravik.bcut.down.R
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_call_show.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.core.CoreActivity

class ShowPreviewActivity: CoreActivity() {

    companion object {

        /**
         * Passes the path under the "paramsPath" extra, which init reads back.
         */
        fun open(context:Context,path:String){
            context.startActivity<ShowPreviewActivity>("paramsPath" to path)
        }

    }


    override fun init() {

        val path = intent.getStringExtra("paramsPath");

        if (path.isNullOrEmpty()) {
            finish()
            return
        }

        if (path.contains(".mp4")) {//该文件地址是mp4
            // The cover is expected at the same path with ".jpg" in place of ".mp4", and it stays
            // visible until the player is prepared.
            Glide.with(this).load(path.replace(".mp4", ".jpg")).into(image_view)


            video_view.setVideoPath(path)
            video_view.setOnPreparedListener(MediaPlayer.OnPreparedListener { mediaPlayer -> //视频准备完成后播放视频
                //隐藏图片
                image_view.visibility = View.GONE
                video_view.start()

            })

            // Looping: on completion the video seeks back to 0 and starts again.
            video_view.setOnCompletionListener(MediaPlayer.OnCompletionListener { mediaPlayer -> //循环播放
                video_view.seekTo(0)
                video_view.start()
            })


        } else {//该文件是图片
            Glide.with(this).load(path).into(image_view)
        }


        val listener = View.OnClickListener { view: View? ->
            finish()


        }
        ib_refuse.setOnClickListener(listener)
        ib_confirm.setOnClickListener(listener)


        ib_refuse.visibility = View.VISIBLE
        ib_confirm.visibility = View.VISIBLE
        qtv_preview1.visibility = View.GONE
        qtv_preview2.visibility = View.GONE

        tv_name.visibility = View.GONE
        tv_address.visibility = View.GONE


    }


    override fun onPause() {
        super.onPause()
        // Brings the cover image back and pauses the video if it is playing.
        image_view.visibility = View.VISIBLE
        if (video_view.isPlaying) {
            video_view.pause()
        }
    }

    override fun onResume() {
        super.onResume()

    }


    override fun getLayoutId(): Int {
        return R.layout.activity_call_show

    }
}
