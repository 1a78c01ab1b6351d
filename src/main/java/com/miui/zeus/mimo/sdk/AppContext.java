package com.miui.zeus.mimo.sdk;

import android.content.Context;

/** The application context the SDK works with; set by the app's start through init. */
public class AppContext {
    private static Context context;

    public static void init(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
