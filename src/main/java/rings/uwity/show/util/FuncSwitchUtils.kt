package rings.uwity.show.util

import android.annotation.SuppressLint
import com.dalravik.bcut.down.R
import com.blankj.utilcode.util.ActivityUtils
import com.dalravik.bcut.down.App
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import rings.uwity.show.config.AppConstants
import rings.uwity.show.config.ConfigManager
import rings.uwity.show.entity.SwitchSetData
import rings.uwity.show.entity.SwitchSetModel
import rings.uwity.show.entity.event.EventBusBean
import rings.uwity.show.entity.event.EventTagConfig
import rings.uwity.show.loginAndVip.ui.VipCenterActivity
import rings.uwity.show.view.TipsDialog
import rxhttp.wrapper.param.RxHttp

@SuppressLint("CheckResult")
object FuncSwitchUtils {

    private var switchData: SwitchSetData? = null

    private var isShowingVipDialog = false

    @JvmStatic
    fun setVipDialogShowing(showing: Boolean) {
        isShowingVipDialog = showing
    }

    /**
     * 获取功能开关
     */
    @JvmStatic
    fun requestSwitchData() {
        val request = RxHttp.postForm("api/switch/getSwitchValueByParam")
            .add("appid", AppConstants.appId)
            .add("channel", App.getContext().getString(R.string.channel))
            .add("versionCode", 156)
            .add("userId", ConfigManager.getInstance().getUserId())
            .add("packageName", "com.dalravik.bcut.down")
        request.asClass(SwitchSetModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.code == 200) {
                        switchData = it.data
                        EventBus.getDefault().post(EventBusBean(EventTagConfig.TAG_SWITCH_SUCCESS))
                    }
                },
                { it.printStackTrace() }
            )
    }

    @JvmStatic
    fun checkVipStatus() {
        val get = RxHttp.postForm("api/userIsVip")
            .add("appid", AppConstants.appId)
            .add("userId", ConfigManager.getInstance().getUserId())
        get.asClass(rings.uwity.show.loginAndVip.model.ApiModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.code == 200) {
                        val vipBean = it.obj
                        if (ConfigManager.getInstance().isVip() && vipBean.isVip == 0) {
                            //已过期
                            ConfigManager.getInstance().clearUser()
                            showVipExpireDialog()
                        } else if (!ConfigManager.getInstance().isVip() && vipBean.isVip == 1) {
                            //已开通
                            ConfigManager.getInstance().saveUser(vipBean)
                            showVipResultTipsDialog()
                        }
                    } else if (it.code == -1) {
                        ConfigManager.getInstance().clearUser()
                    }
                },
                { it.printStackTrace() }
            )
    }

    @JvmStatic
    fun showVipExpireDialog() {
        if (isShowingVipDialog) {
            return
        }
        isShowingVipDialog = true
        val currentActivity = ActivityUtils.getTopActivity()
        TipsDialog(
            currentActivity,
            R.drawable.btn_dialog_positive,
            "您的会员已失效，请重新开通",
            "开通会员",
            { index, dialog ->
                setVipDialogShowing(false)
                VipCenterActivity.start(currentActivity)
            }
        ).show()
    }

    @JvmStatic
    fun showVipResultTipsDialog() {
        if (isShowingVipDialog) {
            return
        }
        isShowingVipDialog = true
        val currentActivity = ActivityUtils.getTopActivity()
        TipsDialog(
            currentActivity,
            R.drawable.btn_dialog_positive,
            currentActivity.getString(R.string.text_vip_result_tips),
            "刷新结果",
            { index, dialog ->
                setVipDialogShowing(false)
                dialog.dismiss()
                EventBus.getDefault().post(EventBusBean(99998))
            }
        ).show()
    }

    fun getPayMethod(): Int {
        if (switchData != null) {
            return switchData!!.payMethod
        }
        return 1
    }

    fun getPayReferer(): String {
        return switchData?.payReferer ?: ""
    }

    fun getWxPayMethod(): Int {
        if (switchData != null) {
            return switchData!!.wxPayMethod
        }
        return 1
    }

}
