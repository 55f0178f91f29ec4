package rings.uwity.show.util

import com.dalravik.bcut.down.R
import g.b
import io.reactivex.android.schedulers.AndroidSchedulers
import rings.uwity.show.App
import rings.uwity.show.e.AppConstants
import rings.uwity.show.entity.AppUpdateModel
import rings.uwity.show.entity.AppUpdateResp
import update.UpdateAppUtils

object CheckVersionUtils {

    fun checkAppVersion(event: (Int)->Unit = {}) {
        val get = rxhttp.wrapper.param.o.t("api/appIsRenew")
            .x("appid", AppConstants.appId)
            .x("versionCode", 156)
            .x("channel", App.getContext().getString(R.string.channel))
        get.c(AppUpdateResp::class.java)
            .d(AndroidSchedulers.mainThread())
            .g(
                {
                    event.invoke(it.code)
                    if (it.code == 200) {
                        showUpdateDialog(it.obj)
                    }
                }
            )
    }

    private fun showUpdateDialog(appUpdateModel: AppUpdateModel) {
        val updateAppDialog = b()
        updateAppDialog.p(appUpdateModel.isRenew == 1)
        updateAppDialog.o(true)
        val update = UpdateAppUtils.c().a(appUpdateModel.apkUrl)
            .m("版本更新")
            .k(updateAppDialog)
        update.l("更新版本：${appUpdateModel.versionName}\n${appUpdateModel.renewContent}")
        update.j()
    }

}
