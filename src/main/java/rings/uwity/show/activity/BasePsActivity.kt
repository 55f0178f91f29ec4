/*
 * Base for picture-editing screens that read a picture path from the "Picture" intent extra, load
 * it as a Bitmap and return an edited path to the caller. Subclasses call finishIfNoPicture first,
 * because picturePath stays empty until then and the load methods read it. Bitmaps load either by
 * decoding on a background thread or through Glide, with a loading dialog shown until the result
 * or failure arrives. returnPicture sends the new path back under the same "Picture" key with
 * RESULT_OK.
 */
package rings.uwity.show.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import rings.uwity.show.base.BaseActivity
import kotlin.concurrent.thread

abstract class BasePsActivity: BaseActivity() {
    private var picturePath = ""

    protected fun loadCurrentBitmap(view: View, event: (Bitmap) -> Unit) {
        loadBitmap(picturePath, view, event)
    }
    protected fun loadBitmap(path: String, view: View, event: (Bitmap) -> Unit) {
        showLoadingWithMessage("")
        // Decodes off the main thread and hands the result back on the UI thread; a null bitmap
        // from a missing or unreadable file shows a tip, and event is not called.
        thread {
            val bitmap = BitmapFactory.decodeFile(path)
            runOnUiThread {
                dismissLoadingDialog()
                bitmap?.let { event(it) } ?: run { showErrorTip(view,"图片有误") }
            }
        }
    }
    protected fun finishIfNoPicture(): Boolean {
        // Keeps the previous path when the extra is absent; a true result means the activity is
        // finishing and the caller should stop.
        picturePath = intent.getStringExtra("Picture") ?: picturePath
        if (picturePath.isEmpty()) {
            finish()
            return true
        }
        return false
    }

    protected fun loadPictureBitmap(success: (Bitmap) -> Unit, fail: () -> Unit = {}) {
        showLoadingWithMessage("")
        // On failure the default fail callback does nothing beyond closing the dialog.
        Glide.with(context)
            .asBitmap()
            .load(picturePath)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap, transition: Transition<in Bitmap>?
                ) {
                    dismissLoadingDialog()
                    success(resource)
                }

                // The bitmap is passed straight to success and not held here, so there is nothing
                // to clear.
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    dismissLoadingDialog()
                    fail()
                }

            })
    }

    protected fun returnPicture(path: String) {
        // The result uses the same "Picture" key this class reads its input from.
        Intent().apply {
            putExtra("Picture", path)
            setResult(RESULT_OK, this)
        }
        finish()
    }
}
