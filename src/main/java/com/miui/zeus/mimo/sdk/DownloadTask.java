/*
 * Downloads an APK through the system DownloadManager and reports progress and outcome to a
 * DownloadListener. download rejects a missing files directory or an empty URL, reuses a file
 * already present under the files directory, and otherwise enqueues a request and registers a
 * DownloadObserver on the downloads content URI. On each change the observer queries the row for
 * its id and maps the status to listener calls. It updates the shared downloadId, downloading and
 * status fields, and unregisters itself on failure or success. cancel removes the queued download
 * and unregisters the observer.
 */
package com.miui.zeus.mimo.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

public class DownloadTask implements DownloadControl {

    private static final String TAG = mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, "");
    public static final int MAX_RETRY_COUNT = 8;

    private Context context;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; 0 means nothing is queued, and the observer resets it to 0 on
     * failure or success.
     */
    private long downloadId;

    public String destinationPath; // 下载文件已下载的本地路径
    /**
     * Set by the first RUNNING report and cleared on failure or success; only once it is set do
     * RUNNING reports count as progress.
     */
    public boolean downloading;

    private Handler handler;
    private ContentObserver observer;

    /**
     * Last status the observer read; it stays pending until the first query returns a row.
     */
    public int status = DownloadManager.STATUS_PENDING;

    private DownloadListener listener;

    public DownloadTask(Context context) {
        // Keeping the application context means the task holds no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloading = false;
        // The observer is built on this handler, so its onChange, and every listener call made
        // from it, runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 取消下载（删除原下载）
     */
    @Override
    public void cancel() {
        // A downloadId of 0 means nothing was enqueued or the download already ended, so remove is
        // skipped.
        if (downloadId != 0) {
            downloadManager.remove(downloadId);
        }
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void pause() {
        // nop
    }

    @Override
    public void resume() {
        // nop
    }

    /**
     * 安装应用(如果已下载)
     */
    public void install() {
        // Installs only when FileUtils reports that the recorded path exists.
        if (FileUtils.exists(destinationPath)) {
            AndroidUtils.installApk(context, destinationPath);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 下载APP
     */
    public void download(final String downloadUrl, String title) {
        // Both checks report code -100 through onDownloadFailed, the same code notifyFailed sends
        // for a STATUS_FAILED row.
        if (StorageUtils.getFilesDir(context) == null || TextUtils.isEmpty(downloadUrl)) {
            if (listener != null) {
                listener.onDownloadFailed(this, -100);
            }
            return;
        }

        // When the APK is already on disk no request is made, and the listener gets its path
        // through onDownloadError.
        if (useExistingFile(downloadUrl)) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // A missing title falls back to the current time in milliseconds, so the notification
        // still has text.
        title = TextUtils.isEmpty(title) ? String.valueOf(System.currentTimeMillis()) : title;
        request.setTitle(title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The saved name is the URL's file name plus ".apk"; the observer gets the same name so it
        // can build the final path.
        String fileName = UrlUtils.getFileName(downloadUrl) + ".apk";
        request.setDestinationInExternalFilesDir(context, android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadId = downloadManager.enqueue(request);

        observer = new DownloadObserver(downloadId, UrlUtils.getFileName(downloadUrl) + ".apk");
        // Registered with notifyForDescendants true, so changes to any download row trigger it;
        // the observer filters by its own id when it queries.
        context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, observer);
    }

    /**
     * 检测本地是不是已经有文件被下载了
     */
    private boolean useExistingFile(String downloadUrl) {
        // Looks for <files dir>/<url file name>.apk; if it exists, the path is stored as
        // destinationPath and reported before returning true.
        String downloadFileName = UrlUtils.getFileName(downloadUrl) + ".apk";
        String rootPath = StorageUtils.getFilesDir(context);
        String path = null;
        if (rootPath != null) {
            path = rootPath + "/" + downloadFileName;
            if (FileUtils.exists(path)) {
                destinationPath = path;
                notifyError(path);
                return true;
            }
        }
        return false;
    }

    private void notifyFailed() {
        MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""));
        if (listener != null) {
            listener.onDownloadFailed(this, -100);
        }
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onDownloadSuccess(this);
        }
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onDownloadCancel(this);
        }
    }

    private void notifyError(String filePath) {
        if (listener != null) {
            listener.onDownloadError(this, filePath);
        }
    }

    public class DownloadObserver extends ContentObserver {

        /**
         * Captured at creation, so the observer keeps querying this id even after the task resets
         * its own downloadId.
         */
        private long downloadId;
        private String filePath;

        public DownloadObserver(long downloadId, String filePath) {
            super(handler);
            this.downloadId = downloadId;
            this.filePath = filePath;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Each change notice triggers a fresh query; the uri itself is not read.
            super.onChange(selfChange, uri);
            queryStatus();
        }

        private void queryStatus() {
            Cursor cursor = null;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                cursor = downloadManager.query(query);
                // An empty cursor, such as after the download was removed, leaves status unchanged
                // and calls no listener.
                if (cursor != null && cursor.moveToFirst()) {
                    long currentBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), status);

                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            // Failure clears the task state and unregisters this observer so no
                            // further changes are queried.
                            DownloadTask.this.downloading = false;
                            DownloadTask.this.downloadId = 0;
                            notifyFailed();

                            context.getContentResolver().unregisterContentObserver(this);
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            // A paused download is reported through onDownloadCancel; the task
                            // state is left as it is.
                            notifyCancel();
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""));
                            // The first RUNNING report sets downloading and calls
                            // onDownloadSuccess; only later RUNNING reports send progress.
                            if (DownloadTask.this.downloading) {
                                MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""),
                                        currentBytes, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), totalBytes);
                                // The manager reports a total of -1 until the size is known, so
                                // progress is sent only once the total is positive.
                                if (totalBytes > 0) {
                                    // Multiplying before dividing keeps whole-percent precision,
                                    // and long math avoids overflow: 2,500,000 of 10,000,000 bytes
                                    // gives 250,000,000 / 10,000,000 = 25.
                                    int progress = (int) ((currentBytes * 100L) / totalBytes);
                                    notifyProgress(progress);
                                }
                            } else {
                                DownloadTask.this.downloading = true;
                                notifySuccess();
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            DownloadTask.this.downloading = false;
                            DownloadTask.this.downloadId = 0;
                            MimoLogger.info(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""));

                            // The final path is rebuilt from the files directory and the saved
                            // name, then passed through onDownloadError, the same call used for an
                            // already present file.
                            String rootPath = StorageUtils.getFilesDir(context);
                            if (rootPath != null) {
                                destinationPath = rootPath + "/" + filePath;
                                notifyError(destinationPath);
                            }

                            context.getContentResolver().unregisterContentObserver(this);
                            break;
                        default:
                            break;
                    }
                    // Stored for every row read, including statuses the switch ignores.
                    DownloadTask.this.status = status;
                }
            } catch (Exception e) {
                MimoLogger.warn(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), e);
            } finally {
                // The cursor is closed on every path, and a failure to close is only logged.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        MimoLogger.warn(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
                    }
                }
            }
        }
    }
}
