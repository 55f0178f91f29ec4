package com.dalravik.bcut.down;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.dalravik.bcut.down.base.AppConfig;
import com.dalravik.bcut.down.data.FileNameUtils;
import com.dalravik.bcut.down.data.ServiceInitializer;
import com.qmuiteam.qmui.arch.g_2;
import com.umeng.commonsdk.UMConfigure;

import g.b.a.k_2;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import org.litepal.LitePal;

/**
 * Application subclass exposing itself as a static singleton plus shared storage paths.
 */
public class App extends Application {
    private static App instance;

    /**
     * Null until onCreate has run, including during attachBaseContext.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Public Music folder plus the app name, e.g. ".../Music/<app_name>"; the directory is not
     * created here.
     */
    public String getMusicPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        sb.append("/");
        sb.append(getText(R.string.app_name));
        String path = sb.toString();
        System.out.println(FileNameUtils.normalize(path));
        return path;
    }

    @Override // android.content.ContextWrapper
    protected void attachBaseContext(Context base) {
        // Runs after super, so this object already has its base context.
        super.attachBaseContext(base);
        e.o.a.l(this);
    }

    public String getCachePath() {
        // External cache can be null when storage is unavailable; the internal cache dir is the
        // fallback.
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            return externalCacheDir.getAbsolutePath();
        }
        return getCacheDir().getAbsolutePath();
    }

    public String getTempPath() {
        // Returns a subfolder path of the cache path without creating it.
        String str = getCachePath() + "/temp";
        FileNameUtils.normalize(str);
        return str;
    }

    /**
     * Public Downloads folder plus the app name; the directory is not created here.
     */
    public String getDownloadPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        sb.append("/");
        sb.append(getText(R.string.app_name));
        String path = sb.toString();
        System.out.println(FileNameUtils.normalize(path));
        return path;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // Assigned before any other init so later steps calling getInstance() get this object.
        instance = this;
        k_2.i(true);
        g_2.d(this);
        ServiceInitializer.init(this);
        LitePal.initialize(this);
        UMConfigure.preInit(this, AppConfig.appKey, getString(R.string.channel));
        RxFFmpegInvoke.getInstance().setDebug(false);
    }
}
