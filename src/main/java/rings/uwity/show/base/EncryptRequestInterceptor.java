/*
 * Adds fixed identification headers to every outgoing request. When ApiUrlMatcher accepts the URL
 * and the body is a form, it rebuilds the body so that each value is replaced by
 * FormValueEncryptor.encrypt of its decoded text. Other bodies and non-matching URLs pass through
 * with only the headers added.
 */
package rings.uwity.show.base;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dalravik.bcut.down.R;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;

import com.dalravik.bcut.down.App;
import rings.uwity.show.config.ApiUrlMatcher;
import rings.uwity.show.config.AppConstants;
import rings.uwity.show.utils.FormValueEncryptor;

/**
 * 请求加密拦截器
 */
public class EncryptRequestInterceptor implements Interceptor {

    @NonNull
    @Override
    public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();

        //设置请求头
        builder.addHeader("appId", AppConstants.appId);
        builder.addHeader("packageName", "com.dalravik.bcut.down");
        // The version header is a fixed number here; it is not read from the installed package at
        // runtime.
        builder.addHeader("versionCode", String.valueOf(156));
        builder.addHeader("channel", App.getInstance().getString(R.string.channel));

        String requestUrl = originalRequest.url().toString();
        boolean isApiRequest = ApiUrlMatcher.matches(requestUrl);
        if (isApiRequest && originalRequest.body() instanceof FormBody) {
            okhttp3.FormBody.Builder formBodyBuilder = new FormBody.Builder();
            FormBody oldFormBody = (FormBody) originalRequest.body();
            //处理form表单字段加密
            int size = oldFormBody.size();
            for (int i = 0; i < size; i++) {
                // Names and values are URL-decoded first so the encryptor sees the raw text;
                // FormBody.Builder.add encodes them again.
                String value = URLDecoder.decode(oldFormBody.encodedValue(i));
                String name = URLDecoder.decode(oldFormBody.encodedName(i));
                //新增加密字段
                String newValue = FormValueEncryptor.encrypt(value);
                // Fields whose name or encrypted value is empty are left out of the new body, and
                // the fields that are kept are trimmed.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(newValue)) {
                    formBodyBuilder.add(name.trim(), newValue.trim());
                }
            }
            // The original method, for example POST, is kept with the rebuilt body.
            builder.method(originalRequest.method(), formBodyBuilder.build());
        }

        return chain.proceed(builder.build());
    }
}
