/*
 * Shows one of three documents in a WebView, chosen by the "type" extra. A value of 0 fetches the
 * privacy page URL from the server, 2 loads the bundled purchase notes, and any other value loads
 * the bundled user agreement. After each page load, JavaScript calls fill in the company name, the
 * app name and, when enabled, extra text.
 */
package rings.uwity.show.activity

import android.content.Context
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.base.RecommendSwitch
import com.rxjava.rxlife.RxLife
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.activity_privacy.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.config.ApiUrlMatcher
import rings.uwity.show.loginAndVip.model.ChannelIdConfig
import rxhttp.wrapper.param.RxHttp

class PrivacyActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context?, type: Int) {
            // A null context makes start do nothing.
            if (context == null) {
                return
            }
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy
    }

    override fun init() {
        topBar.addLeftBackImageButton()
            .setOnClickListener { finish() }
        val type = intent.getIntExtra("type", 0)
        webView.settings.defaultTextEncodingName = "UTF-8"
        // The listener is registered before any loadUrl below, so the injection also runs on the
        // first page.
        webView.setOnPageFinishedListener {
            webView.evaluateJavascript("setCompany('" + getString(R.string.companyname) + "')") { }
            webView.evaluateJavascript("textModify('" + getString(R.string.app_name) + "')") { }
            if (type == 2) {
                webView.evaluateJavascript("setVipContent('铃声制作、壁纸制作、来电制作、无广告打扰')") { }
            }
            if (RecommendSwitch.opNoticeState()) {
                webView.evaluateJavascript("setNotice('3.若您不想接受个性化广告服务，您可以在【我的-个性化推荐】进行关闭管理。若您选择关闭，您看到的广告数量不会减少，但本产品将不再向您展示个性化广告，您看到的广告将可能与您的偏好相关度降低')") { }
            }
        }
        when (type) {
            0 -> {
                topBar.setTitle("隐私政策")
                loadPolicy()
            }
            2 -> {
                topBar.setTitle("购买须知")
                webView.loadUrl("file:///android_asset/vip.html")
            }
            else -> {
                topBar.setTitle("用户协议")
                webView.loadUrl("file:///android_asset/user_agreement.html")
            }
        }
    }

    private fun loadPolicy() {
        showLoadingWithMessage("加载中...")
        // RxLife delivers the result on the main thread and ties the request to this activity's
        // lifecycle.
        RxHttp.postForm("api/getPolicyInfo")
            .add("umengid", "com.dalravik.bcut.down")
            .add("channelId", ChannelIdConfig.getValue())
            .asParser(PolicyInfoParser())
            .to(RxLife.asOnMain(this))
            .subscribe(Consumer {
                dismissLoadingDialog()
                val value = "onNext: $it"
                println(value)
                // Only code 200 uses the server URL, joined onto BASE_URL. Any other code, like
                // any error, falls back to the bundled privacy_policy.html.
                if (it.code == 200) {
                    webView.loadUrl(ApiUrlMatcher.BASE_URL + it.obj.pageUrl)
                } else {
                    webView.loadUrl("file:///android_asset/privacy_policy.html")
                }
            }, Consumer {
                // Both the success path and the error path dismiss the loading dialog first.
                dismissLoadingDialog()
                it.printStackTrace()
                val value = "onError: $Unit"
                println(value)
                webView.loadUrl("file:///android_asset/privacy_policy.html")
            })
    }
}
