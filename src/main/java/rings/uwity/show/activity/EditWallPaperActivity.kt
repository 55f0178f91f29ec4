/*
 * This screen edits one picture, passed as the "Picture" intent extra, and saves the result. mPath
 * keeps the original path, while imagePath follows the latest edit. Filter and sticker screens
 * hand back a new path through mLauncher, and cropping writes a JPEG into the cache directory;
 * each step resets imagePath and reloads the preview. Saving copies imagePath into the picture
 * directory only if it differs from mPath. The GIF tab encodes the current picture plus up to 100
 * picked items on a worker thread, while a timed countdown drives a progress dialog.
 */
package rings.uwity.show.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalravik.bcut.down.data.FileNameUtils
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.entity.PickerMediaResult
import com.dalravik.bcut.down.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.edmodo.cropper.CropImageView

import java.util.Random

import kotlin.concurrent.thread

import com.dalravik.bcut.down.App
import rings.uwity.show.R
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.adapter.CutRatioAdapter
import rings.uwity.show.adapter.StickerAdapter
import rings.uwity.show.entity.GifPicModel
import rings.uwity.show.entity.RecordModel
import rings.uwity.show.entity.StickerModel
import rings.uwity.show.util.FileUtils
import rings.uwity.show.util.ImageUtils
import rings.uwity.show.util.gif.GifEncoder
import rings.uwity.show.view.ProgressDialog
import rings.uwity.show.view.stickers.StickerUtils
import rings.uwity.show.view.stickers.StickerView

@SuppressLint("NonConstantResourceId")
class EditWallPaperActivity : BaseActivity(), View.OnClickListener {
    /**
     * Shared by the filter and sticker screens; on RESULT_OK the returned "Picture" extra replaces
     * imagePath and the preview is reloaded.
     */
    private lateinit var mLauncher: ActivityResultLauncher<Intent>
    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>
    /**
     * Set to true by the callback given to ProgressDialog. The GIF worker reads it to choose
     * between recording and deleting the output, and the UI block reads it to skip result
     * handling.
     */
    private var progressFinished = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Assigned once in init and not changed afterwards. saveWallPaper compares it with imagePath
     * to tell whether any edit produced a new file.
     */
    private lateinit var mPath: String
    private var imagePath: String = ""
    /**
     * Added to the dialog maximum so the timed progress cannot fill the bar. For example, duration
     * 3 gives a max of 4000, while the timer stays below 3000.
     */
    private val extraProgress = 1000
    /**
     * Only assigned in startCountDown, so cancelCountDown must not run before a GIF save has
     * started the timer.
     */
    private lateinit var countDownTimer: CountDownTimer

    override fun getLayoutId(): Int {
        return com.dalravik.bcut.down.R.layout.activity_edit_wall_paper
    }

    override fun doAction() {
        super.doAction()
        // Posting to the top bar's queue runs the save after the current UI work has finished, not
        // inside the caller's frame.
        findViewById<QMUITopBarLayout>(R.id.topBar).post { saveWallPaper() }
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("编辑")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        val rightText = findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("保存", com.dalravik.bcut.down.R.id.top_bar_right_text)
        rightText.setTextColor(Color.parseColor("#ffffff"))
        rightText.setOnClickListener { requestAction() }

        // AndroidX requires both launchers to be registered before the activity reaches STARTED,
        // so they are created before any click can launch them.
        mLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val intent = result.data
                    // If the result has no extra, toString on the null value yields the text
                    // "null", and that text becomes imagePath.
                    imagePath = intent?.getStringExtra("Picture").toString()
                    loadImage()
                }
            }
        pickerMedia = registerForActivityResult<PickerMediaParameter, PickerMediaResult>(PickerMediaContract()) {
            // A cancelled pick reports isPicker false and changes nothing.
            if (it.isPicker) {
                saveAsGif(it.resultData)
            }
        }
        val stringExtra = intent.getStringExtra("Picture")
        // A missing or empty extra closes the screen before any view is set up. mPath therefore
        // stays uninitialised only on a path that never uses it.
        if (stringExtra.isNullOrEmpty()) {
            finish()
            return
        }
        mPath = stringExtra
        imagePath = stringExtra
        initView()
    }

    private fun initView() {
        // Posting waits until fl_edit has been laid out, because resizeImageView divides by its
        // width and height.
        findViewById<FrameLayout>(R.id.fl_edit).post {
            Glide.with(this)
                .asBitmap()
                .load(mPath)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        findViewById<ImageView>(R.id.image_view).setImageBitmap(resource)
                        resizeImageView(resource.width, resource.height)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }

        StickerAdapter().apply {
            // Tapping an item passes that sticker's iconBig to StickerUtils, which adds it to
            // sticker_view.
            setOnItemClickListener { _, _, position ->
                val sticker = getItem(position)
                StickerUtils.addSticker(
                    findViewById<StickerView>(R.id.sticker_view),
                    sticker.iconBig
                )
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.rb_filter).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.rb_cut).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.rb_stc).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.rb_gif).setOnClickListener(this)

        findViewById<QMUIAlphaImageButton>(R.id.qib_close_cut).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.qib_sure_cut).setOnClickListener(this)

        // The ratio choices are laid out five per row.
        findViewById<RecyclerView>(R.id.rv_cut).layoutManager = GridLayoutManager(this, 5)

        CutRatioAdapter().apply {
            setOnItemClickListener { _, _, position ->
                val item = getItem(position)
                // The crop view is reconfigured only when selectPosition reports a change. A fixed
                // item locks the frame to aspectX:aspectY; a free item only turns the lock off.
                if (selectPosition(position)) {
                    findViewById<CropImageView>(R.id.crop_view).apply {
                        setFixedAspectRatio(item.isFixed)
                        if (item.isFixed) {
                            setAspectRatio(item.aspectX, item.aspectY)
                        }

                    }
                }
            }
        }.let {
            findViewById<RecyclerView>(R.id.rv_cut).adapter = it
        }
    }

    /**
     * Fits the picture inside fl_edit while keeping its shape. With a 1080x1920 container (ratio
     * 0.5625), a 2000x1000 image (ratio 2) is wider, giving 1080x540. A 1000x2000 image (ratio
     * 0.5) is fitted by height, giving 960x1920.
     */
    private fun resizeImageView(imgWidth: Int, imgHeight: Int) {
        val imageView = findViewById<ImageView>(R.id.image_view)
        val imgRatio = imgWidth.toFloat() / imgHeight
        val params = imageView.layoutParams
        val containerRatio = findViewById<FrameLayout>(R.id.fl_edit).run { width.toFloat() / height }

        if (imgRatio > containerRatio) {
            //比容器更宽，按宽度适配
            params.width = findViewById<FrameLayout>(R.id.fl_edit).width
            params.height = (params.width / imgRatio).toInt()
        } else {
            //按高度适配
            params.width = (findViewById<FrameLayout>(R.id.fl_edit).height * imgRatio).toInt()
            params.height = findViewById<FrameLayout>(R.id.fl_edit).height
        }
        imageView.layoutParams = params
    }

    /**
     * Loads imagePath straight into the view without calling resizeImageView, so the view keeps
     * the size computed for the original picture.
     */
    private fun loadImage() {
        Glide.with(this)
            .load(imagePath)
            .into(findViewById<ImageView>(R.id.image_view))
    }

    @SuppressLint("CheckResult")
    private fun saveWallPaper() {
        // Nothing was edited, so there is no file to copy, and the screen closes at once.
        if (imagePath == mPath) {
            Toast.makeText(this, "保存成功~", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        showLoadingWithMessage("正在保存")
        // The copy always gets a fresh generated name with a .jpg ending in the app's picture
        // directory.
        val savePath = App.getInstance().getPicturePath() + "/" + FileNameUtils.createFileName() + ".jpg"
        // The file copy and the record save run off the UI thread; the dialog, toast, scan and
        // finish are posted back with runOnUiThread.
        thread {
            FileUtils.copyFile(imagePath, savePath)
            RecordModel.addPic(savePath).save()
            runOnUiThread {
                dismissLoadingDialog()
                Toast.makeText(this, "保存成功~", Toast.LENGTH_SHORT).show()
                ImageUtils.scanMediaFile(this, savePath)
                finish()
            }
        }
    }

    /**
     * Decodes the full image on a worker thread. Only a successful decode makes crop_view visible;
     * a null bitmap shows an error tip and leaves the crop view hidden.
     */
    private fun showCropImg(imgPath: String) {
        showLoadingWithMessage("")
        thread {
            val bitmap = BitmapFactory.decodeFile(imgPath)
            runOnUiThread {
                dismissLoadingDialog()
                if (null != bitmap) {
                    findViewById<CropImageView>(R.id.crop_view).also {
                        it.visibility = View.VISIBLE
                        it.setImageBitmap(bitmap)
                    }
                } else {
                    showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "图片有误")
                }
            }
        }

    }

    /**
     * The cache directory holds the JPEGs written by cropAndSave. It is cleared on a background
     * thread once the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        thread {
            FileUtils.deleteDirectory(
                App.getInstance().getCachePath()
            )
        }
    }

    override fun onClick(v: View) {
        // Each tool branch selects exactly one of the four tab views.
        if (v == findViewById<QMUIAlphaImageButton>(R.id.rb_filter)) {
            findViewById<QMUIAlphaImageButton>(R.id.rb_filter).isSelected = true
            findViewById<QMUIAlphaImageButton>(R.id.rb_cut).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_stc).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_gif).isSelected = false
            mLauncher.apply {
                val intent = FilterActivity.createIntent(this@EditWallPaperActivity, imagePath)
                launch(intent)
            }
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.rb_cut)) {
            // Opens the crop panel over a shadow and locks the sticker view, so touches go to the
            // crop frame while cropping.
            findViewById<ConstraintLayout>(R.id.cl_cut).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_shadow).visibility = View.VISIBLE
            findViewById<QMUIAlphaImageButton>(R.id.rb_filter).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_cut).isSelected = true
            findViewById<QMUIAlphaImageButton>(R.id.rb_stc).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_gif).isSelected = false
            findViewById<StickerView>(R.id.sticker_view).setLocked(true)
            showCropImg(imagePath)
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.rb_stc)) {
            findViewById<QMUIAlphaImageButton>(R.id.rb_filter).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_cut).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_stc).isSelected = true
            findViewById<QMUIAlphaImageButton>(R.id.rb_gif).isSelected = false
            mLauncher.apply {
                val intent = PsStickerActivity.createIntent(this@EditWallPaperActivity, imagePath)
                launch(intent)
            }
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.rb_gif)) {
            findViewById<QMUIAlphaImageButton>(R.id.rb_filter).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_cut).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_stc).isSelected = false
            findViewById<QMUIAlphaImageButton>(R.id.rb_gif).isSelected = true
            // The picker is capped at 100 items, which become the GIF frames after the current
            // picture.
            pickerMedia.launch(PickerMediaParameter().max(100))
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.qib_sure_cut)) {
            // crop_view is left visible here; cropAndSave hides it once the cropped JPEG has been
            // written.
            findViewById<ConstraintLayout>(R.id.cl_cut).visibility = View.GONE
            findViewById<ImageView>(R.id.img_shadow).visibility = View.GONE
            findViewById<StickerView>(R.id.sticker_view).setLocked(false)
            cropAndSave(findViewById<CropImageView>(R.id.crop_view).croppedImage)
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.qib_close_cut)) {
            // Cancelling hides every crop view and leaves imagePath and the preview unchanged.
            findViewById<ConstraintLayout>(R.id.cl_cut).visibility = View.GONE
            findViewById<CropImageView>(R.id.crop_view).visibility = View.GONE
            findViewById<ImageView>(R.id.img_shadow).visibility = View.GONE
            findViewById<StickerView>(R.id.sticker_view).setLocked(false)
        }
    }

    private fun cropAndSave(bitmap: Bitmap?) {
        // A missing or recycled crop result closes the whole screen rather than returning to the
        // editor.
        if (bitmap == null || bitmap.isRecycled) {
            finish()
            return
        }
        showLoadingWithMessage("")
        thread {
            // The crop is written as a JPEG into the cache path, and the returned path becomes the
            // new imagePath.
            val cropPath = ImageUtils.saveJpeg(
                context,
                bitmap,
                App.getInstance().getCachePath()
            )
            runOnUiThread {
                dismissLoadingDialog()
                findViewById<CropImageView>(R.id.crop_view).visibility = View.GONE

                imagePath = cropPath
                loadImage()
            }
        }

    }

    private fun saveAsGif(data: java.util.ArrayList<MediaModel>) {
        // Cleared first, so a cancel from an earlier run cannot make this run delete its output.
        progressFinished = false
        progressDialog = ProgressDialog(this) {
            progressFinished = true
            cancelCountDown()
        }.apply {
            show()
        }

        // nextInt(3) gives 0 to 2, so the countdown lasts 2 to 4 seconds. A draw of 1 gives 3
        // seconds and a dialog max of 4000.
        val duration = Random().nextInt(3) + 2
        progressDialog?.setMaxProgress(duration * 1000 + extraProgress)
        startCountDown(duration)

        thread {
            // The frame order is the current edited picture first, then the picked media in the
            // order returned.
            val points = java.util.ArrayList<GifPicModel>()
            points.add(GifPicModel(imagePath, FileNameUtils.createFileName()))
            for (mediaModel in data) {
                points.add(GifPicModel(mediaModel.path, FileNameUtils.createFileName()))
            }
            val bms = ArrayList<Bitmap>()
            for (model in points) {
                val bm = ImageUtils.loadRotatedBitmap(model.path)
                bms.add(bm)
            }
            // A snapshot of fl_edit, with any stickers drawn on it, is passed to the encoder
            // together with the frame list.
            val capture = ImageUtils.captureView(
                findViewById<FrameLayout>(R.id.fl_edit)
            )
            val savePath = GifEncoder.encode(
                capture,
                0f,
                false,
                null,
                400,
                false,
                points
            )
            // If the dialog callback has already fired, the finished file is deleted instead of
            // being recorded.
            if (!this@EditWallPaperActivity.progressFinished) RecordModel.addGif(
                savePath
            ).save() else FileNameUtils.deleteFile(savePath)
            runOnUiThread {
                // A null or empty path from the encoder counts as failure. Otherwise the file is
                // scanned, a toast is shown and the screen closes.
                if (!progressFinished) {
                    cancelCountDown()
                    progressDialog?.setProgress(0)
                    if (savePath.isNullOrEmpty()) {
                        progressDialog?.dismiss()
                        showErrorTip(
                            findViewById<QMUITopBarLayout>(R.id.topBar),
                            "保存失败，请检查图片是否有误"
                        )
                    } else {
                        progressDialog?.dismiss()
                        MediaUtils.scanFile(context, savePath)
                        Toast.makeText(this@EditWallPaperActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
    }

    private fun startCountDown(simulationSeconds: Int) {
        // Each tick, every 300 ms, sets progress to the milliseconds already passed. The value
        // runs up towards the timer length and never reaches the max.
        countDownTimer = object : CountDownTimer((simulationSeconds * 1000).toLong(), 300) {
            override fun onTick(millisUntilFinished: Long) {
                progressDialog?.setProgress((simulationSeconds * 1000 - millisUntilFinished).toInt())
            }

            override fun onFinish() {}
        }.apply {
            start()
        }
    }

    private fun cancelCountDown() {
        // Stops further ticks, so the dialog is not updated after the save finishes or is
        // cancelled.
        countDownTimer.cancel()
    }
}
