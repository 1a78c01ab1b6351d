package com.gu.ad;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class AppUtils {
    // {width, height} in pixels.
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
