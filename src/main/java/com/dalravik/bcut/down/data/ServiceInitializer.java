package com.dalravik.bcut.down.data;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import rxhttp.wrapper.param.RxHttp;

/**
 * Sets up the HTTP client. BASE_URL is the default domain of relative request paths: the
 * backend_url setting.
 */
public final class ServiceInitializer {
    public static String BASE_URL;

    public static void init(App app) {
        BASE_URL = app.getString(R.string.backend_url);
        RxHttp.init(new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build());
    }
}
