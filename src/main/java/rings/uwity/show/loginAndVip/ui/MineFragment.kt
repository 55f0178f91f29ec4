package rings.uwity.show.loginAndVip.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.bcut.down.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dalravik.bcut.down.base.RecommendSwitch
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.hjq.permissions.XXPermissions
import kotlinx.android.synthetic.main.login_mine.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import rings.uwity.show.activity.AboutUsActivity
import rings.uwity.show.activity.PrivacyActivity
import rings.uwity.show.adapter.MineMenuAdapter
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.config.ConfigManager
import rings.uwity.show.config.UserStateManager
import rings.uwity.show.kefu.KefuHelper
import rings.uwity.show.loginAndVip.model.UserEvent

class MineFragment : BaseFragment() {

    private lateinit var mAdapter: MineMenuAdapter
    private var chatStarted = false

    // Polls the unread message count every 3 seconds once a chat has been opened
    private val refreshHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (chatStarted && ::mAdapter.isInitialized) {
                KefuHelper.getInstance().fetchUnReadCount { count ->
                    mAdapter.setUnreadCount(count)
                }
            }
            scheduleRefresh()
        }

        fun scheduleRefresh(): Boolean {
            return sendEmptyMessageDelayed(258, 3000)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_mine
    }

    private fun onPersonalClick(view: View) {
        openUserCenter()
    }

    private fun onVipClick(view: View) {
        openVipCenter()
    }

    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val iconRes = mAdapter.getItem(i)
        when (iconRes) {
            R.mipmap.login_mine_personal -> {
                openUserCenter()
            }
            R.mipmap.icon_set_privacy_policy -> {
                PrivacyActivity.start(getActivity(), 0)
            }
            R.mipmap.icon_set_user_agreement -> {
                PrivacyActivity.start(getActivity(), 1)
            }
            R.mipmap.icon_set_online_server -> {
                if (ConfigManager.getInstance().isLogin()) {
                    val isMediaGranted = hasMediaPermissions()
                    if (isMediaGranted) {
                        KefuHelper.getInstance().startChat()
                        chatStarted = true
                    } else {
                        val dialog = QMUIDialog.MessageDialogBuilder(
                            context
                        )
                        dialog.setTitle("注意")
                        dialog.setMessage("联系客服时如您需要发送语音、图片和文件，我们将会获取手机的录音、相机和存储权限。")
                        dialog.addAction(
                            "知道了"
                        ) { dia, index ->
                            onNoticeConfirm(dia, index)
                        }
                        dialog.show()
                    }
                } else {
                    LoginIndexActivity.start(context, false)
                }
            }
            R.mipmap.icon_set_about_us -> {
                requireActivity().startActivity<AboutUsActivity>()
            }
            R.mipmap.icon_set_notice_open, R.mipmap.icon_set_notice_close -> {
                if (RecommendSwitch.isEnabled()) {
                    mAdapter.setData(i, R.mipmap.icon_set_notice_close)
                    RecommendSwitch.setEnabled(false)
                    Toast.makeText(requireActivity(), "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
                } else {
                    mAdapter.setData(i, R.mipmap.icon_set_notice_open)
                    RecommendSwitch.setEnabled(true)
                    Toast.makeText(requireActivity(), "个性化推荐已开启", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun onNoticeConfirm(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
        KefuHelper.getInstance().startChat()
        chatStarted = true
    }

    private fun updateUserInfo() {
        if (ConfigManager.getInstance().isLogin()) {
            val userInfo = ConfigManager.getInstance().getUser()
            if ("1" == userInfo.loginType) {
                tv_personal.text = userInfo.username
            } else {
                tv_personal.text = userInfo.nickName
            }
        } else {
            tv_personal.text = "登录/注册"
        }
        tv_personal.postDelayed(
            {
                refreshUserState()
            },
            500
        )
    }

    private fun refreshUserState() {
        UserStateManager.getInstance().refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        updateUserInfo()
    }

    override fun onLazyLoad() {
        registerEventBus()
        updateUserInfo()

        tv_personal.setOnClickListener { onPersonalClick(it) }
        cl_vip.setOnClickListener { onVipClick(it) }
        val arrayList = arrayListOf(
            R.mipmap.login_mine_personal,
            R.mipmap.icon_set_about_us,
            R.mipmap.icon_set_online_server,
            R.mipmap.icon_set_privacy_policy,
            R.mipmap.icon_set_user_agreement
        )
        if (RecommendSwitch.opNoticeState()) {
            if (RecommendSwitch.isEnabled()) {
                arrayList.add(R.mipmap.icon_set_notice_open)
            } else {
                arrayList.add(R.mipmap.icon_set_notice_close)
            }
        }
        mAdapter = MineMenuAdapter(arrayList)
        mAdapter.setOnItemClickListener(::onItemClick)
        recycler_mine.setLayoutManager(LinearLayoutManager(getContext()))
        (recycler_mine.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
        recycler_mine.setAdapter(mAdapter)

        refreshHandler.scheduleRefresh()
    }

    override fun onDestroy() {
        // The unread-count polling ends with the fragment.
        refreshHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun openUserCenter() {
        if (ConfigManager.getInstance().isLogin()) {
            requireActivity().startActivity<UserActivity>()
        } else {
            LoginIndexActivity.start(getContext(), false)
        }

    }

    private fun openVipCenter() {
        VipCenterActivity.start(context)
    }

    private fun hasMediaPermissions(): Boolean {
        return XXPermissions.isGranted(
            context,
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"
        ) && (XXPermissions.isGranted(
            context,
            "android.permission.MANAGE_EXTERNAL_STORAGE"
        ) || XXPermissions.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE"))
    }
}
