/*
 * A WebView with JavaScript enabled that forwards each page-finished callback to one optional
 * listener. The listener field is read at each callback, so setting or replacing it later affects
 * only the loads that finish afterwards.
 */
package rings.uwity.show.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView with JavaScript on that reports every finished page load to its listener.
 */
public class CustomWebView extends WebView {
    public interface OnPageFinishedListener {
        void onPageFinished(String url);
    }

    private OnPageFinishedListener onPageFinishedListener;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (onPageFinishedListener != null) {
                    onPageFinishedListener.onPageFinished(url);
                }
            }
        });
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }
}
