/*
 * Shows one of two lists depending on the "type" intent extra: a one-column list of ring entries
 * parsed from a JSON asset, or a two-column staggered image grid. Tapping a ring entry opens
 * IdiomAudioActivity with that entry's title, image and audio path. Tapping an image opens a
 * full-screen preview of it.
 */
package com.dalravik.bcut.down.activity

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.adapter.ImageGridAdapter
import com.dalravik.bcut.down.adapter.RingAdapter
import com.dalravik.bcut.down.base.BaseActivity
import com.dalravik.bcut.down.data.AssetReader
import com.dalravik.bcut.down.data.ImageDataSource
import com.dalravik.bcut.down.decoration.GridSpacingDecoration
import com.dalravik.bcut.down.entity.RingEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cc.shinichi.library.ImagePreview
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import kotlinx.android.synthetic.main.activity_more.*
import org.jetbrains.anko.startActivity

class MoreActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_more
    }

    override fun initViews() {
        topBar.setTitle("更多")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // A missing extra defaults to 1, so the ring list loads. Any value other than 1 or 2
        // leaves the list with no adapter.
        when (intent.getIntExtra("type", 1)) {
            1 -> {
                loadRingList()
            }
            2 -> {
                loadPaintList()
            }
        }
        setupContainers(ad_container1,ad_Container2)
    }

    /**
     * 读取铃声配置
     */
    private fun loadRingList() {
        val json = AssetReader.readAsset(activity, "voice/动漫游戏.json")
        // The TypeToken keeps the generic List<RingEntity> type, so Gson builds RingEntity
        // elements instead of untyped maps.
        val type = object : TypeToken<List<RingEntity>>() {}.type
        val adapter = RingAdapter(Gson().fromJson(json, type))
        list.layoutManager = GridLayoutManager(activity, 1)
        // Spacing is converted from dp to pixels for the current screen density, with 14dp in the
        // first spacing argument and 0dp in the second.
        list.addItemDecoration(
            GridSpacingDecoration(
                1,
                QMUIDisplayHelper.dp2px(activity, 14),
                QMUIDisplayHelper.dp2px(activity, 0)
            )
        )
        list.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // The receiving activity reads these values under the keys "title", "img" and "path".
            startActivity<IdiomAudioActivity>("title" to item.title, "img" to item.imgurl, "path" to item.audiourl)
        }
    }
private fun loadPaintList(){
    val adapter = ImageGridAdapter()
    list.layoutManager = StaggeredGridLayoutManager(
        2,
        StaggeredGridLayoutManager.VERTICAL
    )
    list.adapter = adapter
    adapter.setOnItemClickListener { _, _, position ->
        val preview = ImagePreview.getInstance()
        preview.setContext(activity)
        preview.setImage(adapter.getItem(position))
        preview.setShowCloseButton(true)
        preview.setEnableClickClose(true)
        preview.start()
    }
    // The data is set last, after the layout manager and click listener are in place.
    adapter.setNewData(ImageDataSource.getImages("绘画"))
}
}
