/*
 * Builds the OkHttp client that RxHttp uses, with a file-backed cookie store, 10-second timeouts
 * and two interceptors, then turns on debug logging and a disk response cache kept in the app's
 * external cache directory.
 */
package rings.uwity.show.util;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import rings.uwity.show.base.EncryptRequestInterceptor;
import rings.uwity.show.base.ResponseVerifyInterceptor;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.cookie.CookieStore;
import rxhttp.wrapper.param.RxHttp;

public class HttpInitializer {
    static {
        new OkHttpClient.Builder().build();
    }

    public static void initHttp(Application application) {
        File cookieJarFile = new File(application.getExternalCacheDir(), "RxHttpCookie");
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieStore(cookieJarFile))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new EncryptRequestInterceptor())
                .addInterceptor(new ResponseVerifyInterceptor())
                .build();
        RxHttp.init(okHttpClient);

        RxHttp.setDebug(true, true);
        File cacheFile = new File(application.getExternalCacheDir(), "RxHttpCache");
        // The cache is capped at 100000 bytes; this mode tries the network first and reads the
        // cache only when the request fails.
        RxHttpPlugins.setCache(cacheFile, 100000, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);

        // A parameter named "time" is left out of the cache key, so requests that differ only in
        // that value share one cache entry.
        RxHttpPlugins.setExcludeCacheKeys("time");
    }
}
