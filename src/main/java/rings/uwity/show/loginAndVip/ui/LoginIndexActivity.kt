/*
 * Signs the user in with a phone number and a code the backend sends. sendCode and login each post
 * a form and handle the answer on the main thread, tied to this activity's lifecycle. On a code
 * 200 login, ConfigManager stores the user and posts a UserEvent. If the screen was opened with
 * toVip, the VIP centre opens before this screen closes.
 */
package rings.uwity.show.loginAndVip.ui

import android.content.Context
import com.dalravik.bcut.down.R
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.login_activity_index.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.config.ConfigManager
import rings.uwity.show.loginAndVip.model.ApiModel
import rings.uwity.show.loginAndVip.model.CodeLoginModel
import rxhttp.wrapper.param.RxHttp

/**
 * desc: 登录 — sign in with the phone number and the code the backend sends; the signed-in user is
 * saved, and with toVip the VIP centre opens afterwards.
 */
class LoginIndexActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context?, toVip: Boolean) {
            // A null context starts nothing. The flag travels as the "toVip" extra, which login
            // reads back after a successful sign-in.
            context?.startActivity<LoginIndexActivity>("toVip" to toVip)
        }
    }

    override fun getLayoutId(): Int = R.layout.login_activity_index

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("登录/注册")
        btn_send_code.setOnClickListener { sendCode() }
        btn_login.setOnClickListener { login() }
    }

    /**
     * The trimmed phone number is sent even when it is empty, and the backend decides. A code 200
     * answer shows its msg as a success tip; any other code shows it as an error.
     */
    private fun sendCode() {
        RxHttp.postForm("api/sendCode")
            .add("phone", et_phone.text.toString().trim())
            .asClass(CodeLoginModel::class.java)
            .to(RxLife.asOnMain(this))
            .subscribe({
                if (it.code == 200) showSuccessTip(topBar, it.msg) else showErrorTip(topBar, it.msg)
            }, { showErrorTip(topBar, "网络异常") })
    }

    private fun login() {
        showLoadingWithMessage("登录中")
        RxHttp.postForm("api/codeLogin")
            .add("phone", et_phone.text.toString().trim())
            .add("code", et_code.text.toString().trim())
            .asClass(ApiModel::class.java)
            .to(RxLife.asOnMain(this))
            .subscribe({
                // The dialog is closed before the code is checked, so it is gone after every
                // answer; the failure branch closes it too.
                dismissLoadingDialog()
                if (it.code == 200) {
                    ConfigManager.getInstance().saveUser(it.obj)
                    // The VIP centre is started before finish, so it replaces the login screen and
                    // the user does not go back to the screen that opened the login.
                    if (intent.getBooleanExtra("toVip", false)) {
                        VipCenterActivity.start(this)
                    }
                    finish()
                } else {
                    showErrorTip(topBar, it.msg)
                }
            }, {
                dismissLoadingDialog()
                showErrorTip(topBar, "网络异常")
            })
    }
}
