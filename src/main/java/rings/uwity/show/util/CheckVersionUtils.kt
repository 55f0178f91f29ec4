package rings.uwity.show.util

import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.App
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import model.UpdateConfig
import rings.uwity.show.config.AppConstants
import rings.uwity.show.entity.AppUpdateModel
import rings.uwity.show.entity.AppUpdateResp
import rxhttp.wrapper.param.RxHttp
import update.UpdateAppUtils

object CheckVersionUtils {

    fun checkAppVersion(event: (Int)->Unit = {}) {
        val request = RxHttp.postForm("api/appIsRenew")
            .add("appid", AppConstants.appId)
            .add("versionCode", 156)
            .add("channel", App.getContext().getString(R.string.channel))
        request.asClass(AppUpdateResp::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    event.invoke(it.code)
                    if (it.code == 200) {
                        showUpdateDialog(it.obj)
                    }
                },
                { it.printStackTrace() }
            )
    }

    private fun showUpdateDialog(appUpdateModel: AppUpdateModel) {
        val updateConfig = UpdateConfig()
        updateConfig.setForce(appUpdateModel.isRenew == 1)
        updateConfig.setAlwaysShowDownLoadDialog(true)
        val update = UpdateAppUtils.getInstance().apkUrl(appUpdateModel.apkUrl)
            .updateTitle("版本更新")
            .updateConfig(updateConfig)
        update.updateContent("更新版本：${appUpdateModel.versionName}\n${appUpdateModel.renewContent}")
        update.update()
    }

}
