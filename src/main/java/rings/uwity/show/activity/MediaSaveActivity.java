/*
 * Gives saving activities a factory for video-editing listeners whose success and failure
 * callbacks run on the UI thread. On success the listener may dismiss progressDialog and rescan
 * the file. On failure it dismisses the dialog, deletes the output from the media store and from
 * disk, shows a toast and notifies the SaveCallback. loadMediaPath copies the path from the
 * MediaModel1 extra into mediaPath so subclasses can use it for saving.
 */
package rings.uwity.show.activity;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalravik.bcut.down.common.BaseAdActivity;
import com.dalravik.bcut.down.data.FileNameUtils;
import com.dalravik.bcut.down.entity.MediaModel;

import rings.uwity.show.util.ImageUtils;

/**
 * 基础保存类 Activity，提供媒体保存公共能力
 * - 加载媒体路径
 * - 创建视频处理回调
 * - 对话框显示/隐藏管理
 */
public abstract class MediaSaveActivity extends BaseAdActivity {

    /**
     * 媒体文件路径
     */
    protected String mediaPath;

    /**
     * 通用加载对话框
     */
    protected ProgressDialog progressDialog;

    /**
     * 创建保存视频回调
     *
     * @param mFilePath   保存路径
     * @param saveCallback 回调接口
     */
    public VideoHandle.OnEditorListener createSaveCallback(final String mFilePath, final MediaSaveActivity.SaveCallback saveCallback) {
        // Always scans on success, which also dismisses the progress dialog.
        return createHandleListener(mFilePath, true, saveCallback);
    }


    /**
     * With scanOnSuccess false, success neither scans nor dismisses the dialog, leaving both to
     * the caller. The SaveCallback may be null on either path.
     */
    protected VideoHandle.OnEditorListener createHandleListener(final String mFilePath, final boolean scanOnSuccess, final MediaSaveActivity.SaveCallback saveCallback) {
        return new VideoHandle.OnEditorListener() {
            @Override
            public void onProgress(float progress) {
                System.out.println("progress: " + progress);
            }

            @Override
            public void onSuccess() {
                System.out.println("onSuccess: ");
                // Both outcomes are posted to the UI thread because they touch the dialog and show
                // toasts.
                MediaSaveActivity.this.runOnUiThread(() -> MediaSaveActivity.this.handleSaveSuccess(scanOnSuccess, mFilePath, saveCallback));
            }

            @Override
            public void onFailure() {
                System.out.println("onFailure: ");
                MediaSaveActivity.this.runOnUiThread(() -> MediaSaveActivity.this.handleSaveFailure(mFilePath, saveCallback));
            }
        };
    }

    private void handleSaveSuccess(boolean scanOnSuccess, String mFilePath, MediaSaveActivity.SaveCallback saveCallback) {
        if (scanOnSuccess) {
            this.dismissProgressDialog();
            ImageUtils.scanMediaFile(this.getApplicationContext(), mFilePath);
        }
        if (saveCallback != null) {
            saveCallback.success();
        }
    }

    private void handleSaveFailure(String mFilePath, MediaSaveActivity.SaveCallback saveCallback) {
        this.dismissProgressDialog();
        // The output is removed as a video entry, as an image entry and as a file, so nothing from
        // the failed save stays at mFilePath.
        ImageUtils.deleteVideoByPath(this.getApplicationContext(), mFilePath);
        ImageUtils.deleteImageByPath(this.getApplicationContext(), mFilePath);
        FileNameUtils.deleteFile(mFilePath);
        Toast.makeText(this.getApplicationContext(), "保存失败！", Toast.LENGTH_SHORT).show();
        if (saveCallback != null) {
            saveCallback.onFailure();
        }
    }

    /**
     * 加载媒体路径
     *
     * @return true 成功，false 失败
     */
    protected boolean loadMediaPath() {
        MediaModel mediaData = this.getIntent().getParcelableExtra("MediaModel1");

        String path = mediaData.getPath();
        // A null or empty path returns false and leaves mediaPath as it was.
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            this.mediaPath = path;
            return true;
        }
    }

    /**
     * 关闭对话框
     */
    protected void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            // Nulling the field lets a caller create a fresh dialog next time. A dialog that is
            // not showing is kept.
            this.progressDialog = null;
        }
    }

    /**
     * 保存回调接口
     */
    public interface SaveCallback {
        /**
         * Default no-op, so implementers only need to supply success.
         */
        default void onFailure() {
        }

        void success();
    }
}
