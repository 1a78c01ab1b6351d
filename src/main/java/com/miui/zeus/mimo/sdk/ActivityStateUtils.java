package com.miui.zeus.mimo.sdk;

import android.app.Activity;

public class ActivityStateUtils {

    public static boolean isUnavailable(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}
