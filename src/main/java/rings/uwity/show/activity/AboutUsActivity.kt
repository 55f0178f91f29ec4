/*
 * Shows the about screen: a back button that finishes it, the title, the app name, and "V"
 * followed by the installed version name, which is read from the package manager for the app's own
 * package.
 */
package rings.uwity.show.activity

import com.dalravik.bcut.down.R
import kotlinx.android.synthetic.main.activity_about_us.*
import rings.uwity.show.base.BaseActivity

/**
 * desc: 关于我们 — the app's name and version.
 */
class AboutUsActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_about_us

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("关于我们")
        tv_app_name.text = getString(R.string.app_name)
        tv_version.text = "V" + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
