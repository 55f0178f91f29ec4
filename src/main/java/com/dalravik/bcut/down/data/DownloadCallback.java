/*
 * The answer to a download: either the saved file's path or a failure with no details.
 */
package com.dalravik.bcut.down.data;

public interface DownloadCallback {
    void onSuccess(String targetPath);

    void onError();
}
