package rings.uwity.show.fragment

import androidx.recyclerview.widget.GridLayoutManager
import com.dalravik.bcut.down.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.fragment_dynamic.*
import org.jetbrains.anko.support.v4.startActivity
import com.dalravik.bcut.down.App
import rings.uwity.show.activity.ShowActivity
import rings.uwity.show.adapter.WallpaperAdapter
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.entity.OssVideoJsonModel
import rings.uwity.show.util.FileUtils
import rings.uwity.show.util.oss.OssClient
import rxhttp.wrapper.param.RxHttp
import java.io.File
import kotlin.concurrent.thread

class DynamicWallPaperFragment : BaseFragment() {

    private lateinit var mAdapter: WallpaperAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_dynamic
    }


    override fun initViews() {
        mAdapter = WallpaperAdapter()
        mAdapter.setOnItemClickListener { _, _, position ->
            startActivity<ShowActivity>("data" to mAdapter.data, "position" to position)
        }
        rv_dynamic.layoutManager = GridLayoutManager(context, 3)
        rv_dynamic.adapter = mAdapter
        // Posted so loading starts only after initViews has returned and the list already has its
        // layout manager and adapter.
        rv_dynamic.post {
            loadVideoList()
        }
    }

    // Uses the cached json if present, otherwise downloads it first
    private fun loadVideoList() {
        // Cache file under the app root. Once it exists it is read directly and never downloaded
        // again.
        val destPath = "${App.getInstance().rootPath}/其他.json"
        if (File(destPath).exists())
            loadVideo(destPath)
        else {
            RxHttp.get(OssClient.getInstance().getUrl("video/短视频/json/其他.json"))
                .asDownload(destPath)
                .to(RxLife.asOnMain(this))
                .subscribe({
                    loadVideo(destPath)
                }, { it.printStackTrace() })
        }
    }


    private fun loadVideo(destPath: String) {
        // Reading and parsing the file run off the main thread. Only the finished URL list is
        // handed to the adapter, on the UI thread, unless the fragment has left its activity.
        thread {
            val movUrlList = arrayListOf<String>()
            val list = Gson().fromJson<java.util.ArrayList<OssVideoJsonModel>>(
                FileUtils.readFile(destPath),
                object : TypeToken<java.util.ArrayList<OssVideoJsonModel>>() {}.type
            )
            list.forEach {
                movUrlList.add(it.movUrl)
            }
            getActivity()?.runOnUiThread {
                mAdapter.setList(movUrlList)
            }
        }
    }

}
