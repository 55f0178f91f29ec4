/*
 * Shows the privacy policy or the user agreement in a WebView, chosen by an int extra passed
 * through start. The policy is fetched from the server and falls back to a bundled asset page when
 * the response has no usable content or the request fails. The agreement always comes from a
 * bundled asset. After each page loads, page JavaScript functions are called with the company
 * name, the app name and, for one channel, an extra notice.
 */
package com.dalravik.bcut.down.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.base.BaseActivity;
import com.dalravik.bcut.down.entity.PolicyModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.observers.DefaultObserver;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public class PrivacyActivity extends BaseActivity {
    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;
    @BindView(R.id.webView)
    WebView webView;

    /**
     * The loading tip shown first is dismissed in onNext, onError and onComplete.
     */
    private void loadPolicy() {
        showTip("加载中...");

        RxHttpFormParam request = RxHttp.postForm("api/getPolicy");
        request.add("umengid", "com.dalravik.bcut.down");

        request.asClass(PolicyModel.class).to(RxLife.<PolicyModel>asOnMain(this)).subscribe(new DefaultObserver<PolicyModel>() {

            @Override
            public void onNext(PolicyModel model) {
                dismissTipDialog();
                String content = null;
                // content stays null unless the code is 200 and privContent is non-empty, and
                // every such case falls through to the bundled asset.
                if (model.code == 200) {
                    PolicyModel.Obj obj = model.obj;
                    if (obj != null && !TextUtils.isEmpty(obj.privContent)) {
                        // The fromHtml text of privContent is loaded as an HTML document with no
                        // base URL.
                        content = Html.fromHtml(obj.privContent).toString();

                        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    }
                }
                if (content == null) {
                    webView.loadUrl("file:///android_asset/privacy_policy.html");
                }
            }

            @Override
            public void onError(Throwable e) {

                dismissTipDialog();

                webView.loadUrl("file:///android_asset/privacy_policy.html");
            }

            @Override
            public void onComplete() {
                dismissTipDialog();
            }
        });
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.privacy_ui;
    }


    /**
     * Type 0 opens the privacy policy; any other value opens the user agreement.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        int type = getIntent().getIntExtra("type", 0);

        // JavaScript must be enabled for the evaluateJavascript calls made after each page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page load, from the server and from assets alike, so each page
                // is expected to define setCompany and textModify; return values are ignored.
                webView.evaluateJavascript("setCompany('" + getString(R.string.companyname) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
                webView.evaluateJavascript("textModify('" + getString(R.string.app_name) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
                String channel = getString(R.string.channel);
                if("vivo".equals(channel)){
                    webView.evaluateJavascript("setNotice('为向您提供更便携、更准确的信息展示、搜索及推送服务，我们会根据您的设备信息和您的浏览使用信息，提取您的偏好特征，并基于特征标签产出间接人群画像，用于展示、推送信息和可能的商业广告。穿山甲有可能会启用定向推送向用户推送广告，用户可以在我的-个性化推荐-关闭个性化推荐。')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            }
        });

        if (type == 0) {
            topBar.setTitle("隐私政策");

            loadPolicy();
        }
        else {
            topBar.setTitle("用户协议");

            webView.loadUrl("file:///android_asset/user_agreement.html");
        }

        // The back arrow added to the top bar simply finishes the screen.
        topBar.addLeftBackImageButton().setOnClickListener(this::onBackClick);
    }

}
