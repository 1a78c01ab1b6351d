package com.miui.zeus.mimo.sdk.utils.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.miui.zeus.mimo.sdk.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Hands the downloaded APKs to the package installer as content:// URIs (file:// URIs may not leave the app since Android 7). */
public class ApkFileProvider extends ContentProvider {

    public static Uri getUri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".mimo.apk")
                .appendPath(file.getName()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String dir = StorageUtils.getFilesDir(getContext());
        File file = new File(dir, String.valueOf(uri.getLastPathSegment()));
        try {
            if (dir == null || !file.getCanonicalFile().getParentFile().equals(new File(dir).getCanonicalFile())) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return AndroidUtils.APK_MIME_TYPE;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
