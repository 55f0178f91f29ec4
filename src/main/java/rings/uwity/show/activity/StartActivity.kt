/*
 * Entry screen that waits for privacy consent. showPrivacy either shows a dialog whose buttons
 * exit or continue, or returns false when no dialog is shown, and in that case the app continues
 * straight to enterLauncher.
 */
package rings.uwity.show.activity

import com.dalravik.bcut.down.R
import com.umeng.commonsdk.UMConfigure
import org.jetbrains.anko.startActivity
import com.dalravik.bcut.down.App
import rings.uwity.show.base.BaseActivity
import com.dalravik.bcut.down.view.PrivacyDialog

class StartActivity : BaseActivity() {

    override fun init() {
        val hasShowedPrivacy = PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener {
            override fun onNegtiveClick() {
                finish()
            }

            override fun onPositiveClick() {
                enterLauncher()
            }
        })

        if (!hasShowedPrivacy) {
            //如果没有显示，说明已经同意过隐私政策了，保证每次都执行一次enterLauncher（）
            enterLauncher()
        }
    }

    /**
     * Reports the consent to UMConfigure, opens LauncherActivity and finishes so that back does
     * not return here.
     */
    private fun enterLauncher() {
        // 开启信息采集和设备标识获取权限
        UMConfigure.submitPolicyGrantResult(App.getInstance(), true)
        startActivity<LauncherActivity>()
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

}
