/*
 * Previews filters on the current picture and saves the result. init wires the top bar, builds the
 * filter strip, then loads the bitmap and sizes magic_image to the bitmap's aspect ratio. Tapping
 * a strip item applies that filter, and both save buttons reach saveImage, which writes a JPEG off
 * the main thread and returns its path.
 */
package rings.uwity.show.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.bcut.down.R
import com.zero.magicshow.common.utils.Constants
import com.zero.magicshow.core.filter.utils.MagicFilterType
import kotlinx.android.synthetic.main.activity_ps_filter.*
import com.dalravik.bcut.down.App
import rings.uwity.show.util.ImageUtils
import kotlin.concurrent.thread

/**
 * desc: 壁纸滤镜
 */
class FilterActivity : BasePsActivity() {

    override fun getLayoutId(): Int = R.layout.activity_ps_filter

    private fun initView() {
        val adapter = FilterAdapter()
        // The filter is applied only when selectPosition returns true for the tapped position.
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.selectPosition(position)){
                magic_image.setFilter(adapter.getItem(position))
            }
        }
        with(recycler_filter) {
            layoutManager = LinearLayoutManager(this@FilterActivity.context, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            this.adapter = adapter
        }
        // The list is filled in a posted runnable, so items are bound only after the adapter and
        // the layout manager set above are in place.
        recycler_filter.post {
            adapter.setList(Constants.FILTER_TYPES.toList())
        }
    }

    override fun init() {
        // Setup stops when finishIfNoPicture reports true, so nothing below runs without a
        // picture.
        if (finishIfNoPicture()) return
        topBar.setTitle("壁纸制作")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).apply {
            setTextColor(Color.parseColor("#ffffff"))
            setOnClickListener {
                // The top-bar save button goes through the same handler as qib_sure_filter, so
                // both end in saveImage.
                qib_sure_filter.performClick()
            }
        }
        initView()
        loadCurrentBitmap(magic_image) {
            // This is posted so that magic_image already has its measured size. For example, a
            // 1000x500 bitmap (ratio 2.0) in an 800x800 view (ratio 1.0) takes the width branch
            // and becomes 800x400.
            magic_image.post {
                val layoutparams = magic_image.getLayoutParams()
                val bitmapRatio = it.width * 1.0F / it.height
                val imageRatio = magic_image.width * 1.0F / magic_image.height
                if (bitmapRatio > imageRatio) {
                    // 按照宽度放大或缩小
                    layoutparams.width = magic_image.width
                    layoutparams.height = (magic_image.width / bitmapRatio).toInt()
                } else {
                    // 按照高度放大或缩小
                    layoutparams.width = (bitmapRatio * magic_image.height).toInt()
                    layoutparams.height = magic_image.height
                }
                magic_image.layoutParams = layoutparams
                magic_image.setImageBitmap(it)
            }

        }
        qib_close_filter.setOnClickListener { finish() }
        qib_sure_filter.setOnClickListener { saveImage() }
    }

    private fun saveImage() {
        if (magic_image.filterType == MagicFilterType.NONE) finish()
        else {
            showNonCancelableLoadingWithMessage("")
            // commit, the fixed one-second sleep and the JPEG write run off the main thread.
            // Dismissing the dialog and returnPicture go back through runOnUiThread.
            thread {
                magic_image.commit()
                Thread.sleep(1000)
                val path = ImageUtils.saveJpegAndScan(context, magic_image.bitmap, App.getInstance().picturePath)
                runOnUiThread {
                    dismissLoadingDialog()
                    returnPicture(path)
                }
            }
        }
    }

    companion object {

        /**
         * @param image 图片路径
         */
        fun createIntent(context: Context?, image: String): Intent {
            val intent = Intent(context, FilterActivity::class.java)
            intent.putExtra("Picture", image)
            return intent
        }
    }
}
