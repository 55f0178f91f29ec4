/*
 * Lists the device's audio files and lets the user pick files for one of four edits chosen by a
 * radio group: cut, mix, combine or speed (modes 0 to 3). selectedItems holds the picks, the
 * adapter draws a checked icon for each row it contains, and every change to the picks or the mode
 * is followed by a full notifyDataSetChanged. The next button sends the picks to that mode's edit
 * screen through mLauncher, and this screen finishes when that one returns RESULT_OK. Audio loads
 * only after PermissionUtils reports MANAGE_EXTERNAL_STORAGE as granted.
 */
package rings.uwity.show.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalravik.bcut.down.data.MediaUtils
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.MediaModel
import com.hjq.permissions.Permission
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import rings.uwity.show.R
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.entity.RecordModel

/**
 * Suppresses the lint warning for the full-list notifyDataSetChanged calls that follow every
 * selection change.
 */
@SuppressLint("NotifyDataSetChanged")
class EditAudioHomeActivity : BaseActivity() {

    /**
     * 0 is cut, 1 mix, 2 combine and 3 speed. These match both the radio buttons in onModeChanged
     * and the branches in onNextClick, and the mode starts as cut.
     */
    private var mode = 0
    /**
     * Kept in pick order, and membership uses MediaModel's equals. Modes 0 and 3 never hold more
     * than one item.
     */
    private val selectedItems = ArrayList<MediaModel?>()
    private lateinit var mAdapter: BaseQuickAdapter<MediaModel, BaseViewHolder>
    private lateinit var mLauncher: ActivityResultLauncher<Intent>

    override fun getLayoutId(): Int {
        return com.dalravik.bcut.down.R.layout.activity_edit_audio_home
    }

    override fun init() {

        findViewById<QMUITopBarLayout >(R.id.topBar).addLeftImageButton(
            com.dalravik.bcut.down.R.mipmap.ic_close,
            com.dalravik.bcut.down.R.id.top_bar_left_image
        ).setOnClickListener {
            onBackClick(it)
        }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { radioGroup, checkedId ->
            onModeChanged(radioGroup, checkedId)
        }
        // The only reaction to a result is closing this screen on RESULT_OK; any other result
        // keeps the current picks.
        mLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onResultReturned(it)
        }
        mAdapter = object : BaseQuickAdapter<MediaModel, BaseViewHolder>(com.dalravik.bcut.down.R.layout.item_audio) {
            // The check icon reflects membership in selectedItems at bind time, which is why every
            // selection change has to rebind the list.
            override fun convert(holder: BaseViewHolder, item: MediaModel) {
                if (selectedItems.contains(item)) {
                    holder.setImageResource(
                        com.dalravik.bcut.down.R.id.item_img_check,
                        com.dalravik.bcut.down.R.mipmap.icon_item_checked
                    )
                } else {
                    holder.setImageResource(
                        com.dalravik.bcut.down.R.id.item_img_check,
                        com.dalravik.bcut.down.R.mipmap.icon_item_unchecked
                    )
                }
                holder.setText(com.dalravik.bcut.down.R.id.tv_name, item.name)
                holder.setText(com.dalravik.bcut.down.R.id.tv_date, RecordModel.formatTime(item.lastModifed))
            }
        }

        findViewById<RecyclerView>(R.id.rv_data).layoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.rv_data).adapter = mAdapter
        mAdapter.setOnItemClickListener { adapter, view, position ->
            onItemClick(view, position)
        }
        findViewById<QMUIAlphaImageButton>(R.id.ib_btn).setOnClickListener {
            onNextClick(it)
        }
        // Only onGranted is handled here, so without the grant getData is never called from this
        // point.
        PermissionUtils.requestPermission(activity, object :
            PermissionUtils.PermissionCallback {
            override fun onGranted() {
                getData()
            }

        }, Permission.MANAGE_EXTERNAL_STORAGE)
    }

    private fun getData() {
        // The user cannot dismiss the loading dialog until loadAudios calls back.
        showNonCancelableLoading()
        // An empty result hides the next button and shows tv_no_data; otherwise the adapter's list
        // is replaced wholesale.
        MediaUtils.loadAudios(this) {
            dismissLoadingDialog()
            if(it.isEmpty()){
                findViewById<TextView>(R.id.tv_no_data).apply { visibility = View.VISIBLE }
                findViewById<QMUIAlphaImageButton>(R.id.ib_btn).apply { visibility = View.GONE }
            }else{
                mAdapter.setList(it)
            }

        }
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    /**
     * Every mode switch drops the current picks, so a multi-file pick made for mix or combine
     * cannot carry into the single-file cut or speed modes. An unknown id leaves both mode and
     * picks unchanged.
     */
    private fun onModeChanged(radioGroup: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            com.dalravik.bcut.down.R.id.rb_cut -> {
                mode = 0
                selectedItems.clear()
                mAdapter.notifyDataSetChanged()
            }

            com.dalravik.bcut.down.R.id.rb_mix -> {
                mode = 1
                selectedItems.clear()
                mAdapter.notifyDataSetChanged()
            }

            com.dalravik.bcut.down.R.id.rb_combine -> {
                mode = 2
                selectedItems.clear()
                mAdapter.notifyDataSetChanged()
            }

            com.dalravik.bcut.down.R.id.rb_speed -> {
                mode = 3
                selectedItems.clear()
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun onResultReturned(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            finish()
        }
    }

    /**
     * Tapping a picked row unpicks it. In mode 0 with A picked, tapping B clears A and picks B; in
     * mode 1 with A picked, tapping B gives [A, B]. Mix and combine accept any count here, and the
     * limit of two is checked in onNextClick.
     */
    private fun onItemClick(view: View?, position: Int) {
        val model = mAdapter.getItem(position)
        if (selectedItems.contains(model)) {
            selectedItems.remove(model)
        } else {
            // Cut and speed work on a single file
            if (mode == 0 || mode == 3) {
                selectedItems.clear()
            }
            selectedItems.add(model)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Cut and speed need at least one pick and send only the first under "data". Mix and combine
     * reject more than two picks with a toast and pass zero to two picks under the same key.
     */
    private fun onNextClick(view: View?) {
        when (mode) {
            0 -> {
                //裁剪
                if (selectedItems.isEmpty()) {
                    Toast.makeText(this, "请选择音频文件", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this, AudioCutActivity::class.java)
                // Mode 0 keeps at most one pick, so index 0 is the only one.
                intent.putExtra("data", selectedItems[0])
                mLauncher.launch(intent)
            }

            1 -> {
                //混音
                if (selectedItems.size > 2) {
                    Toast.makeText(this, "最多只能选择2个音频~", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this, AudioMixActivity::class.java)
                // The ArrayList goes in through the Serializable putExtra overload, so the
                // receiving screen reads it as a serializable list.
                intent.putExtra("data", selectedItems)
                mLauncher.launch(intent)
            }

            2 -> {
                //合并
                if (selectedItems.size > 2) {
                    Toast.makeText(this, "最多只能选择2个音频~", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this, AudioMergeActivity::class.java)
                intent.putExtra("data", selectedItems)
                mLauncher.launch(intent)
            }

            3 -> {
                //变速
                if (selectedItems.isEmpty()) {
                    Toast.makeText(this, "请选择音频文件", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this, AudioSpeedActivity::class.java)
                intent.putExtra("data", selectedItems[0])
                mLauncher.launch(intent)
            }
        }
    }
}
