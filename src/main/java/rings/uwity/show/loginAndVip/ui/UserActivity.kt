/*
 * Shows the signed-in user's name, id and VIP state, and signs the user out.
 */
package rings.uwity.show.loginAndVip.ui

import com.dalravik.bcut.down.R
import kotlinx.android.synthetic.main.login_activity_user.*
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.config.ConfigManager

/**
 * desc: 个人信息 — the signed-in user, and signing out.
 */
class UserActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.login_activity_user

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("个人信息")
        val user = ConfigManager.getInstance().getUser()
        // With nobody signed in, the screen closes before any field is filled.
        if (user == null) {
            finish()
            return
        }
        // loginType "1" shows username; every other type shows nickName.
        tv_nick_name.text = if ("1" == user.loginType) user.username else user.nickName
        tv_user_id.text = "ID：" + user.id
        tv_vip_state.text = if (ConfigManager.getInstance().isVip()) "会员用户" else "普通用户"
        btn_logout.setOnClickListener {
            // clearUser removes the saved user and posts a UserEvent, then the screen closes.
            ConfigManager.getInstance().clearUser()
            finish()
        }
    }
}
