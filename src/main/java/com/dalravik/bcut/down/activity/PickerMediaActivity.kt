/*
 * Lets the user pick images, videos or audio files from device storage, with the media type and
 * the min/max limits read from a PickerMediaParameter extra. initViews first builds the adapter,
 * optionally seeded with already-selected items, and then requests MANAGE_EXTERNAL_STORAGE.
 * Loading starts only once that permission is granted: the matching MediaUtils loader fills the
 * adapter and refreshes the empty view. Confirming validates the selection count and returns the
 * selected items to the caller. The adapter and title are lateinit, so initViews must assign them
 * before any load callback or listener runs.
 */
package com.dalravik.bcut.down.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.adapter.MediaPickerAdapter
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

/**
 * <pre>
 *     desc   : 媒体选择页面
 * </pre>
 */
class PickerMediaActivity : BaseActivity() {
    /**
     * Assigned in initViews before the permission request, so it exists by the time a load
     * callback uses it.
     */
    private lateinit var adapter: MediaPickerAdapter
    private lateinit var pickerMediaParameter: PickerMediaParameter
    /**
     * The display word for the media type, reused in the top bar title and in every warning
     * message.
     */
    private lateinit var title: String

    /**
     * Runs after every load. When the list is empty, the empty view shows "暂无" plus the title with
     * no progress indicator, and the recycler's visibility is left unchanged.
     */
    private fun updateEmptyState() {
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(R.id.emptyView).hide()
            findViewById<RecyclerView>(R.id.recyclerPickerMedia).visibility=View.VISIBLE
        } else {
            findViewById<QMUIEmptyView>(R.id.emptyView).show(false, "暂无${title}", null, null, null)
        }
    }

    private fun pickImages() {
        MediaUtils.loadImages(this, object : MediaUtils.Callback {
            override fun onLoaded(
                list: ArrayList<MediaModel>
            ) {
                adapter.setNewData(list)
                updateEmptyState()
            }
        })
    }

    private fun pickAudios() {
        MediaUtils.loadAudios(this, object : MediaUtils.Callback {
            override fun onLoaded(
                list: ArrayList<MediaModel>
            ) {
                adapter.setNewData(list)
                updateEmptyState()
            }
        })
    }

    private fun confirmSelection() {
        // The empty check runs before the minimum check. The maximum is enforced inside the
        // adapter through OnSelectLimitListener, not here.
        if (adapter.selectedItems.isEmpty()) {
            return showTimedWarning(findViewById(R.id.pickerTopBar), "请选择$title")
        }
        if (adapter.selectedItems.size < pickerMediaParameter.min) {
            // For example, with min 3 and images selected, the warning reads "最少3张图片". Videos and
            // audio use "个" instead.
            val unit = if (pickerMediaParameter.type == 1) "张" else "个"
            return showTimedWarning(
                findViewById(R.id.pickerTopBar),
                "最少${pickerMediaParameter.min}${unit}$title"
            )
        }
        val intent = Intent()
        // The same key as the incoming parameter extra is reused, but here it carries the selected
        // items.
        intent.putExtra("PickerMediaOptions", adapter.selectedItems)
        // The result code is 1000 rather than RESULT_OK, so the caller must check for 1000.
        setResult(1000, intent)
        finish()
    }

    /**
     * 加载媒体文件
     */
    private fun loadMediaByType() {
        // Mirrors the title mapping: 1 is images, 2 is videos, and any other value is audio.
        when (pickerMediaParameter.type) {
            1 -> pickImages()
            2 -> pickVideos()
            else -> pickAudios()
        }
    }

    private fun pickVideos() {
        MediaUtils.loadVideos(this, object : MediaUtils.Callback {
            override fun onLoaded(
                list: ArrayList<MediaModel>
            ) {
                adapter.setNewData(list)
                updateEmptyState()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_picker_media
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.pickerTopBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBarLayout>(R.id.pickerTopBar)
            .addRightTextButton("确定", R.id.top_bar_right_text)
            .setOnClickListener {
                confirmSelection()
            }
        //获取配置参数
        val parameters =
            intent.getParcelableExtra<PickerMediaParameter>("PickerMediaOptions") ?: PickerMediaParameter()
        pickerMediaParameter = parameters
        title = when (parameters.type) {
            1 -> {
                "图片"
            }
            2 -> {
                "视频"
            }
            else -> {
                "音频"
            }
        }
        //topbar
        findViewById<QMUITopBarLayout>(R.id.pickerTopBar).setTitle("选择$title")
        //已经选中的媒体文件
        val selectedOptions =
            intent.getParcelableArrayListExtra<MediaModel>("PickerMedia")
        // Preselected items are passed only when the list is non-empty. Otherwise the two-argument
        // constructor is used.
        if (selectedOptions != null && selectedOptions.isNotEmpty())
            adapter =
                MediaPickerAdapter(
                    arrayListOf<MediaModel>(),
                    parameters.max,
                    selectedOptions
                )
        else adapter = MediaPickerAdapter(arrayListOf<MediaModel>(), parameters.max)
        //设置选择回调
        adapter.setOnSelectLimitListener(object : MediaPickerAdapter.OnSelectLimitListener {
            // For example, with max 9 and type 2, the warning reads "最多9个视频".
            override fun onLimitReached() {
                val unit =
                    if (pickerMediaParameter.type == 1) "张" else "个"
                showTimedWarning(
                    findViewById(R.id.pickerTopBar), "最多${pickerMediaParameter.max}${unit}$title"
                )
            }
        })
        findViewById<RecyclerView>(R.id.recyclerPickerMedia).layoutManager =
            GridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.recyclerPickerMedia).adapter = adapter
        val mDefaultAnimator =
            findViewById<RecyclerView>(R.id.recyclerPickerMedia).itemAnimator

        (mDefaultAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false // 关闭notifyItemChanged()刷新时的动画
        //申请存储权限
        val builder = XXPermissions.with(this)
        // Only this single permission is requested, and the adapter stays empty until it is
        // granted.
        builder.permission("android.permission.MANAGE_EXTERNAL_STORAGE")
        builder.request(object : OnPermissionCallback {
            override fun onGranted(
                permissions: List<String>,
                all: Boolean
            ) {
                // all is true only when every requested permission was granted. A partial grant
                // shows the same prompt as a denial.
                if (all) {
                    loadMediaByType()
                } else {
                    showPermissionRequest()
                }
            }

            // Every denial, including a permanent one, shows the same authorization prompt.
            override fun onDenied(
                permissions: List<String>,
                never: Boolean
            ) {
                showPermissionRequest()
            }
        })
    }

    override fun onSystemPermissionReturn() {
        super.onSystemPermissionReturn()
        // The permission is re-checked here because the user may have changed it in system
        // settings. The loading state is shown before the media reloads.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            findViewById<QMUIEmptyView>(R.id.emptyView).show(true, "正在加载...", null, null, null)
            loadMediaByType()
        }
    }

    private fun showPermissionRequest() {
        // The button opens the system permission page for the same permission that the request in
        // initViews asks for.
        findViewById<QMUIEmptyView>(R.id.emptyView).show(false, "未授予访问存储权限，无法访问本地${title}！", "", "去授权",
            View.OnClickListener {
                //转到权限申请
                XXPermissions.startPermissionActivity(this@PickerMediaActivity, "android.permission.MANAGE_EXTERNAL_STORAGE")
            })
    }
}
