/*
 * Application subclass that publishes itself as a process-wide singleton and, in onCreate,
 * initializes the libraries the app uses in a fixed order. It also builds the storage paths used
 * elsewhere. The public Music, Downloads, Ringtones, Movies and Pictures folders each get an
 * app-named subfolder that FileNameUtils.ensureDir creates. The cache and root paths prefer
 * external app storage and fall back to internal storage. The static instance is set only when
 * onCreate runs, so anything that reaches the path helpers through it needs the application to
 * exist first.
 */
package com.dalravik.bcut.down;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.dalravik.bcut.down.common.AppConfig;
import com.dalravik.bcut.down.data.FileNameUtils;
import com.dalravik.bcut.down.data.ServiceInitializer;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.umeng.commonsdk.UMConfigure;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;

import com.hjq.permissions.XXPermissions;
import com.moor.imkf.utils.YKFUtils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import org.litepal.LitePal;

import rings.uwity.show.util.HttpInitializer;

public class App extends Application {
    /**
     * Assigned only in onCreate. getInstance and getContext both return it, and both yield null if
     * called before then.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static App getContext() {
        return instance;
    }

    /**
     * Public Music folder plus the app name, e.g. ".../Music/<app_name>"; created if missing.
     */
    public String getMusicPath() {
        // The result of ensureDir is only printed. The method returns the string it built, whereas
        // getRingtonePath, getVideoPath, getPicturePath and getRootPath return the result of
        // ensureDir.
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        sb.append("/");
        sb.append(getText(R.string.app_name));
        String path = sb.toString();
        System.out.println(FileNameUtils.ensureDir(path));
        return path;
    }

    @Override // android.content.ContextWrapper
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because it needs the base context attached, and
        // before onCreate so that classes in secondary dex files can load there.
        androidx.multidex.MultiDex.install(this);
    }

    public String getCachePath() {
        File externalCacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and the exists
        // check also catches a missing folder. In either case the internal cache directory is
        // used.
        if (externalCacheDir != null && externalCacheDir.exists()) {
            return externalCacheDir.getAbsolutePath();
        }
        return getCacheDir().getAbsolutePath();
    }

    public String getTempPath() {
        // A subfolder of the cache path, created if missing.
        String str = getCachePath() + "/temp";
        FileNameUtils.ensureDir(str);
        return str;
    }

    /**
     * Public Downloads folder plus the app name; created if missing.
     */
    public String getDownloadPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        sb.append("/");
        sb.append(getText(R.string.app_name));
        String path = sb.toString();
        System.out.println(FileNameUtils.ensureDir(path));
        return path;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // Set before any initializer runs, so code inside them that calls App.getInstance() gets
        // this object rather than null.
        instance = this;
        XXPermissions.setScopedStorage(true);
        QMUISwipeBackActivityManager.init(this);
        ServiceInitializer.init(this);
        LitePal.initialize(this);
        // Only the pre-initialization step runs here, with the key from AppConfig and the channel
        // from the channel string resource.
        UMConfigure.preInit(this, AppConfig.umengAppKey, getString(R.string.channel));
        RxFFmpegInvoke.getInstance().setDebug(false);
        Utils.init(this);
        HttpInitializer.initHttp(this);
        YKFUtils.getInstance().init(this);
    }

    /**
     * Public Ringtones folder plus the app name; created if missing.
     */
    public String getRingtonePath() {
        return FileNameUtils.ensureDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)
                .getAbsolutePath() + "/" + getText(R.string.app_name));
    }

    /**
     * Public Movies folder plus the app name; created if missing.
     */
    public String getVideoPath() {
        return FileNameUtils.ensureDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getAbsolutePath() + "/" + getText(R.string.app_name));
    }

    /**
     * Public Pictures folder plus the app name; created if missing.
     */
    public String getPicturePath() {
        return FileNameUtils.ensureDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/" + getText(R.string.app_name));
    }

    /**
     * The app's own files folder, for downloaded lists; created if missing.
     */
    public String getRootPath() {
        // getExternalFilesDir(null) returns null when external storage is unavailable, and the
        // internal files directory is used instead.
        File dir = getExternalFilesDir(null);
        return FileNameUtils.ensureDir((dir != null ? dir : getFilesDir()).getAbsolutePath());
    }

    public void finishAllActivities() {
        ActivityUtils.finishAllActivities();
    }
}
