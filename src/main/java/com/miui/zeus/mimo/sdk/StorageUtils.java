package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /** The folder DownloadTask downloads into, or null when external storage is not there. */
    public static String getFilesDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? null : dir.getAbsolutePath();
    }
}
