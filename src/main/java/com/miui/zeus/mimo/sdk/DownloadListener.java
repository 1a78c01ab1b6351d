package com.miui.zeus.mimo.sdk;

/** DownloadTask's events, named as the task calls them. */
public interface DownloadListener {
    /** The download could not start or failed (code -100). */
    void onDownloadFailed(DownloadTask task, int code);

    void onProgress(DownloadTask task, int percent);

    /** The download has started running. */
    void onDownloadSuccess(DownloadTask task);

    /** The download was paused. */
    void onDownloadCancel(DownloadTask task);

    /** The file is there (downloaded now or before), at filePath. */
    void onDownloadError(DownloadTask task, String filePath);
}
