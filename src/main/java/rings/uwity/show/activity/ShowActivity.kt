/*
 * Shows a swipeable set of media paths from the intent and lets the user download the current one,
 * set it as the ringtone, or open it in ShowPreviewActivity. init reads the extras, builds the
 * pager and picks which buttons show for preview or ringtone mode. A click copies the current
 * page's path into curPath and then either calls onSetupComplete, which posts downloadToLocal onto
 * the pager, or hands off to showDownloadPage. downloadToLocal asks for a storage permission, then
 * reuses a file already on disk or fetches it with RxHttp. It then shows a tip or continues into
 * setAsRingtone. onPause and onResume restart the adapter's playback after the screen comes back.
 */
package rings.uwity.show.activity

import android.Manifest
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.activity_show.*
import com.dalravik.bcut.down.App
import rings.uwity.show.adapter.VideoPagerAdapter
import rings.uwity.show.core.CoreActivity
import rings.uwity.show.util.MediaSaver
import rings.uwity.show.util.PlayerUtils
import rxhttp.wrapper.param.RxHttp
import java.io.File
import java.io.IOException

class ShowActivity : CoreActivity(), View.OnClickListener {

    private lateinit var adapter: VideoPagerAdapter
    /**
     * Set only in onPause, so onResume restarts playback after a real pause and not on the first
     * resume after launch.
     */
    private var isPaused: Boolean = false
    private var  isRingtoneMode=false //是否是设置来电秀
    /**
     * Updated on each page change, although onClick reads vvp_show.currentItem directly.
     */
    private var currentPosition: Int = 0
    /**
     * Filled by onClick from mData before a download is started; downloadToLocal reads it.
     */
    private lateinit var curPath: String
    private lateinit var mData: java.util.ArrayList<String>

    override fun init() {
        topBar.setBackgroundAlpha(0)
        topBar.addLeftImageButton(R.mipmap.icon_back_new, R.id.top_bar_left_image)
            .setOnClickListener { view: View? -> finish() }

        val fileList = intent.getStringArrayListExtra("data")
        val position = intent.getIntExtra("position", 0)
        // With a missing or empty list the screen closes before mData and adapter are assigned.
        if (fileList == null || fileList.isEmpty()) {
            finish()
            return
        }
        mData=fileList
        adapter = VideoPagerAdapter(fileList, position)
        vvp_show.adapter = adapter
        // Keeps up to four pages on each side of the current one alive, so nearby pages are not
        // rebuilt on every swipe.
        vvp_show.offscreenPageLimit = 4
        vvp_show.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
                // Starts playback of the page that just became current.
                adapter.playPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The pager starts on page 0, so a jump is needed only for another start index, and false
        // skips the scroll animation.
        if (position != 0) {
            vvp_show.setCurrentItem(position, false)
        }

        // The "bool" extra switches the download button into ringtone mode.
        isRingtoneMode=intent.getBooleanExtra("bool",false)
        //预览模式
        if(intent.getBooleanExtra("preview",false)){
            ll_right.visibility=View.GONE
            ib_download.visibility=View.GONE
            ib_save.visibility=View.GONE
        }else{
            //设置来电秀模式
            if(isRingtoneMode){
                ll_right.visibility=View.VISIBLE
                ib_download.text="设置来电秀"
            }
        }

        ib_download.setOnClickListener(this)
        ib_pre_view.setOnClickListener(this)
        ib_save.setOnClickListener(this)
    }

    override fun onSetupComplete() {
        super.onSetupComplete()
        // post defers the download until the pager's queued UI work has run, and isRingtoneMode
        // picks between setting a ringtone and a plain download.
        vvp_show.post {

            if(isRingtoneMode){
                downloadToLocal(true)
            }else{
                downloadToLocal(false)
            }

        }
    }

    /**
     * 下载到本地
     *
     */
    private fun downloadToLocal(isRingTone:Boolean) {
        // An empty curPath starts nothing.
        if (TextUtils.isEmpty(curPath)) return
        PermissionUtils.requestPermission(this, object: PermissionUtils.PermissionCallback{
            override fun onGranted() {
                // The local name is everything from the last '/' onward, slash included, so a URL
                // ending in "/clip.mp4" becomes the download directory followed by "/clip.mp4".
                val path = "${App.getInstance().getDownloadPath()}${curPath.substring(curPath.lastIndexOf("/"))}"
                // A file already on disk is reused with no new request.
                if (File(path).exists()) {
                    if (isRingTone) {
                        //设置铃声
                        setAsRingtone(path)
                    }else{
                        showSuccessTip(topBar, "已下载！")
                    }
                    return
                }
                showNonCancelableLoadingWithMessage("正在下载...")
                // RxLife.asOnMain delivers the callbacks on the main thread and binds the
                // subscription to this activity's lifecycle.
                RxHttp.get(curPath).asDownload(path).to(RxLife.asOnMain(activity))
                    .subscribe({
                        dismissLoadingDialog()
                        if (isRingTone) {
                            //设置铃声
                            setAsRingtone(path)
                        }else{
                            showSuccessTip(topBar, "下载成功~")
                        }
                        // Scans the new file only after a successful download, so it appears in
                        // media queries.
                        MediaUtils.scanFile(activity, path)
                    }, { throwable ->
                        dismissLoadingDialog()
                        throwable.printStackTrace()
                        showErrorTip(topBar, "下载失败！")
                    })
            }
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    /**
     * 设置铃声详细逻辑
     *
     */
    private fun setAsRingtone(path: String) {
        if (TextUtils.isEmpty(path)) return

        Log.d("TagCallShow", "------------path " + path)

        // setRingtoneFile and the success tip run only inside the callback given to
        // PlayerUtils.setRingtoneWithPermission.
        PlayerUtils.setRingtoneWithPermission(this, path) {
            setRingtoneFile(path)
            showSuccessTip(topBar, "设置成功")
        }



    }

    private fun setRingtoneFile(path: String) {
        try {
            // Android 10 (Q) and above takes the scoped MediaSaver path, while older versions take
            // the legacy one with the file name. An IOException is only printed, so no tip is
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaSaver.setRingtoneScoped(context, path, RingtoneManager.TYPE_RINGTONE, false)
            } else {
                MediaSaver.setRingtoneLegacy(
                    context,
                    RingtoneManager.TYPE_RINGTONE,
                    path,
                    File(path).name,
                    true
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }




    override fun onClick(v: View?) {

        if (v == ib_download) {

            // In ringtone mode page 0 downloads and sets at once and other pages go to
            // showDownloadPage; outside that mode the click is forwarded to ib_save.
            if(isRingtoneMode){
                val currentItem = vvp_show.currentItem
                curPath=mData[currentItem]
                if (currentItem == 0) {
                    onSetupComplete()
                }else{
                    showDownloadPage()
                }
            }else{
                ib_save.callOnClick()
            }

        } else if (v == ib_save) {
            val currentItem = vvp_show.currentItem
            curPath = mData[currentItem]
            // A path containing ".mp4" downloads directly only on page 0, and other paths only on
            // pages 0 to 2. For example, page 2 holding a jpg downloads, but page 2 holding an mp4
            // goes to showDownloadPage.
            if (curPath.contains(".mp4")) {
                if (currentItem < 1) {
                    onSetupComplete()
                } else {
                    showDownloadPage()
                }
            } else {
                if (currentItem < 3) {
                    onSetupComplete()
                } else {
                    showDownloadPage()
                }
            }
        } else if (v == ib_pre_view) {
            val currentItem = vvp_show.currentItem
            // Opens the preview for the path of the page now showing.
            val path = mData[currentItem]

            ShowPreviewActivity.open(this,path)
        }

    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        if (isPaused) {
            adapter.playCurrentVideo()
            isPaused = false
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_show
    }

}
