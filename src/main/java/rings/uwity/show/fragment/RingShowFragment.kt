/*
 * Shows call-show videos in a three-column grid and lets the user pick a video of their own to
 * edit. The list starts from URLs in a bundled asset file. A hot-list json, either cached on disk
 * or downloaded, is then parsed on a worker thread and its videos are mixed in, after which the
 * adapter is filled and the progress bar hidden. videoUrls is the list that both steps write to,
 * and retryCount limits how often a broken json file is fetched again.
 */
package rings.uwity.show.fragment

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.GridLayoutManager
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.view.PickerMediaContract
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.fragment_ring_show.*
import org.jetbrains.anko.support.v4.startActivity
import com.dalravik.bcut.down.App
import rings.uwity.show.activity.EditRingVideoActivity
import rings.uwity.show.activity.ShowActivity
import rings.uwity.show.adapter.WallpaperAdapter
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.entity.OssVideoJsonModel
import rings.uwity.show.util.AssetUtil
import rings.uwity.show.util.FileUtils
import rings.uwity.show.util.oss.OssClient
import rxhttp.wrapper.param.RxHttp
import java.io.File
import kotlin.concurrent.thread
import kotlin.random.Random

class RingShowFragment : BaseFragment() {


    private lateinit var mAdapter: WallpaperAdapter
    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>
    private val videoUrls = arrayListOf<String>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_ring_show
    }


    override fun initViews() {
        topBar.setTitle("来电秀")
        // The picker's result opens the editor only when something was picked, passing the first
        // item and the request code.
        pickerMedia = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                startActivity<EditRingVideoActivity>(
                    "MediaModel1" to result.getFirst(), "code" to result.getRequestCode()
                )
            }
        }
        topBar.addRightImageButton(R.mipmap.icon_pen, R.id.top_bar_right_image).setOnClickListener {
            pickerMedia.launch(PickerMediaParameter().video())
        }

        mAdapter = WallpaperAdapter()
        mAdapter.setVideoIconVisible(true)
        mAdapter.setOnItemClickListener { _, _, position ->
            startActivity<ShowActivity>("data" to mAdapter.data, "position" to position, "bool" to true)
        }
        rv_data.layoutManager = GridLayoutManager(context, 3)
        rv_data.adapter = mAdapter
        // The bundled URLs are added first, so the downloaded ones are later inserted among them.
        // A null or empty asset list adds nothing, and loading still goes on.
        topBar.post {
            Gson().fromJson<ArrayList<String>>(
                AssetUtil.readAsset("json/hot.json"),
                object : TypeToken<ArrayList<String>>() {}.type
            ).takeIf {
                !it.isNullOrEmpty()
            }?.let {
                videoUrls.addAll(it)
            }
            loadHotVideoList()
        }
    }

    // Uses the cached json if present, otherwise downloads it first
    private fun loadHotVideoList() {
        val destPath = "${App.getInstance().rootPath}/热门.json"
        if (File(destPath).exists())
            loadVideo(destPath)
        else {
            RxHttp.get(OssClient.getInstance().getUrl("video/短视频/json/热门.json"))
                .asDownload(destPath)
                .to(RxLife.asOnMain(this))
                .subscribe({
                    loadVideo(destPath)
                }, { it.printStackTrace() })
        }
    }

    /**
     * Counts reloads after a failed parse; the catch in loadVideo stops reloading once this
     * reaches maxRetryCount.
     */
    var retryCount = 0
    val maxRetryCount = 3

    private fun loadVideo(destPath: String) {
        thread {
            try {
                val videos = Gson().fromJson<java.util.ArrayList<OssVideoJsonModel>>(
                    FileUtils.readFile(destPath),
                    object : TypeToken<java.util.ArrayList<OssVideoJsonModel>>() {}.type
                )
                // mix the downloaded videos in at random positions
                videos.forEach {
                    // Random.nextInt(size) gives an index from 0 to size - 1, so each URL goes in
                    // before an existing entry and the list grows by one each time: with 5 entries
                    // the index is 0 to 4.
                    videoUrls.add(
                        Random.nextInt(
                            videoUrls.size
                        ), it.movUrl
                    )
                }
                // The finished list goes to the adapter on the UI thread, which also hides the
                // progress bar there.
                requireActivity().runOnUiThread {
                    mAdapter.setList(videoUrls)
                    pb_ring_show.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // drop the broken file so the next attempt downloads it again
                FileNameUtils.deleteFile(destPath)
                // loadHotVideoList is called from this worker thread before the counter goes up.
                // Because the file was just deleted, it downloads the json again, and the counter
                // allows three reloads in total.
                if (retryCount < maxRetryCount) {
                    loadHotVideoList()
                    retryCount++
                }
            }
        }
    }

}
