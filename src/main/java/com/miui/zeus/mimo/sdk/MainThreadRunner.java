package com.miui.zeus.mimo.sdk;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
