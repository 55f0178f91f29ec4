/*
 * Checks successful responses from API URLs by signing the "data" string with SignatureUtils and
 * comparing the result with the "objKey" field. On a match, the body is rewritten with the parsed
 * data added under "obj". On a mismatch, the body is replaced by a JSON error with code -1.
 * Responses whose JSON code is not 200, that are not JSON, or that fail to read are returned with
 * their original body.
 */
package rings.uwity.show.base;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

import rings.uwity.show.config.ApiUrlMatcher;
import rings.uwity.show.utils.SignatureUtils;

/**
 * 接口正确性校验
 */
public class ResponseVerifyInterceptor implements Interceptor {

    @NonNull
    @Override
    public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String requestUrl = originalRequest.url().toString();
        okhttp3.Response originalResponse = chain.proceed(originalRequest);
        boolean isApiRequest = ApiUrlMatcher.matches(requestUrl);
        if (isApiRequest && originalResponse.isSuccessful()) { // 请求成功
            ResponseBody body = originalResponse.body();
            if (null != body) {
                try {
                    BufferedSource source = body.source();
                    // Requesting Long.MAX_VALUE buffers the whole body. Reading from a clone of
                    // the buffer leaves the original bytes in place, so an unchanged response can
                    // still be consumed downstream.
                    source.request(Long.MAX_VALUE);
                    Buffer buffer = source.getBuffer();
                    Charset charset = StandardCharsets.UTF_8;
                    MediaType contentType = body.contentType();
                    if (null != contentType) {
                        // Uses UTF-8 when the content type names no charset.
                        charset = contentType.charset(StandardCharsets.UTF_8);
                    }
                    String s = buffer.clone().readString(charset);

                    JSONObject result;
                    try {
                        result = new JSONObject(s);
                        // optInt returns 0 when "code" is missing, so such responses skip
                        // verification and keep their original body.
                        int code = result.optInt("code");
                        if (code == 200) {
                            String value = result.optString("data");
                            String sign = SignatureUtils.sign(value);

                            //获取object签名校验值，本地验证，匹配，则认为请求是正常，否则拦截
                            boolean isCheckPass = TextUtils.equals(result.optString("objKey"), sign);
                            // The check passes only when objKey equals the signature of the data
                            // string exactly; a missing objKey reads as an empty string.
                            if (isCheckPass) {
                                // new JSONObject(value) throws if data is not a JSON object, for
                                // example an array, and the JSONException handler then returns the
                                // original response.
                                result.put("obj", new JSONObject(value));
                                // A fresh body is built because the original source has already
                                // been read into the buffer; OkHttp accepts a null contentType
                                // here.
                                ResponseBody newResponseBody = ResponseBody.create(contentType, result.toString());
                                originalResponse = originalResponse.newBuilder().body(newResponseBody).build();
                            } else {
                                Log.d("testXX", "=================登录失败，请检查您的账号信息！==================");
                                // The replacement body drops every original field but keeps the
                                // HTTP status, so callers see a successful HTTP response whose
                                // JSON code is -1.
                                JSONObject errJson = new JSONObject();
                                errJson.put("code", -1);
                                errJson.put("msg", "登录失败，请检查您的账号信息！");
                                ResponseBody newResponseBody = ResponseBody.create(contentType, errJson.toString());
                                originalResponse = originalResponse.newBuilder().body(newResponseBody).build();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("ResponseInterceptor", "onHttpResultResponse: 响应体为空");
            }
        }
        return originalResponse;
    }
}
