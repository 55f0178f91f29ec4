/*
 * Lets the user lay stickers over a loaded picture and save the merged result. init loads the
 * bitmap into displayBitmap, which fits the image view and the sticker layer to one shared box.
 * The sticker grid adds stickers to that layer. The save button, the confirm button and doAction
 * all end in saveSticker, which merges the picture and writes a JPEG on a worker thread, then
 * returns the path on the UI thread.
 */
package rings.uwity.show.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable

import androidx.recyclerview.widget.GridLayoutManager

import com.dalravik.bcut.down.R

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_ps_sticker.*

import com.dalravik.bcut.down.App
import rings.uwity.show.adapter.StickerAdapter
import rings.uwity.show.util.ImageUtils
import rings.uwity.show.view.stickers.StickerUtils

/**
 * 贴纸Activity
 */
class PsStickerActivity : BasePsActivity() {

    private lateinit var mStickerAdapter: StickerAdapter

    private fun setupStickerList() {
        mStickerAdapter = StickerAdapter()
        // Each tap adds the tapped item's iconBig to the sticker layer, and tapping the same item
        // again calls addSticker again.
        mStickerAdapter.setOnItemClickListener { _, _, position ->
            StickerUtils.addSticker(sticker, mStickerAdapter.getItem(position).iconBig)
        }
        recycler_sticker.layoutManager = GridLayoutManager(this, 6)
        recycler_sticker.adapter = mStickerAdapter
    }

    private fun saveSticker() {
        // With no stickers placed there is nothing to merge, so the screen closes without saving
        // or calling returnPicture.
        if (sticker.isNoneSticker()) {
            finish()
            return
        }
        // The picture is shown only once displayBitmap has set it; until then, or when it failed to
        // load, there is nothing to put the stickers on.
        if (image.drawable !is BitmapDrawable) {
            showErrorTip(topBar, "图片错误")
            return
        }
        sticker.setLocked(true)
        showLoadingWithMessage("")
        // Merge the stickers onto the picture and save it off the UI thread
        thread {
            // displayBitmap has set a bitmap, as checked above, so the cast holds.
            val pictureBitmap = (image.drawable as BitmapDrawable).bitmap
            val resultBitmap = ImageUtils.overlayBitmaps(pictureBitmap, sticker.createBitmap())
            val picture = ImageUtils.saveJpegAndScan(context, resultBitmap, App.getInstance().getPicturePath())
            // Dismissing the dialog and returnPicture touch the UI, so they are posted back to the
            // UI thread once the JPEG has been written.
            runOnUiThread {
                dismissLoadingDialog()
                returnPicture(picture)
            }
        }
    }

    private fun displayBitmap(bitmap: Bitmap) {
        // Posted so that the container has been laid out first; before that its width and height
        // are not yet measured and the ratios below would be meaningless.
        fl_picture.post {
            val layoutParams = image.layoutParams
            // Aspect-fits the picture. For example, a 2000x1000 bitmap (ratio 2) in a 1080x1620
            // frame (ratio 0.67) takes the full width and becomes 1080x540, while a 1000x2000
            // bitmap (ratio 0.5) takes the full height and becomes 810x1620.
            if (bitmap.width.toFloat() / bitmap.height > fl_picture.width.toFloat() / fl_picture.height) {
                layoutParams.width = fl_picture.width
                layoutParams.height = (fl_picture.width / (bitmap.width.toFloat() / bitmap.height)).toInt()
            } else {
                layoutParams.width = (fl_picture.height * (bitmap.width.toFloat() / bitmap.height)).toInt()
                layoutParams.height = fl_picture.height
            }
            image.layoutParams = layoutParams
            image.setImageBitmap(bitmap)

            // The sticker layer gets the same size as the image, so the stickers line up with the
            // picture they are later merged onto.
            val layoutParamsSticker = sticker.layoutParams
            layoutParamsSticker.width = layoutParams.width
            layoutParamsSticker.height = layoutParams.height
            sticker.layoutParams = layoutParamsSticker
        }
    }

    override fun doAction() {
        super.doAction()
        // Queued on the UI thread instead of running inside super.doAction().
        topBar.post {
            saveSticker()
        }
    }

    override fun init() {
        // Returns before any view is set up when there is no picture.
        if (finishIfNoPicture()) return
        topBar.setTitle("贴纸")
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.top_bar_left_image).setOnClickListener { finish() }
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).apply { setTextColor(Color.parseColor("#4ABAFF"));setOnClickListener { saveSticker() } }
        loadPictureBitmap({ displayBitmap(it) }, { showErrorTip(topBar, "图片错误") })

        setupStickerList()
        qib_close.setOnClickListener { finish() }
        qib_sure.setOnClickListener { saveSticker() }
    }

    override fun getLayoutId(): Int = R.layout.activity_ps_sticker

    companion object {
        /**
         * The picture string is stored under the "Picture" extra.
         */
        fun createIntent(context: Context?, picture: String): Intent = Intent(context, PsStickerActivity::class.java).putExtra("Picture", picture)
    }
}
