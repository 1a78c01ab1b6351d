package com.gu.mobileada;

import android.content.Context;

public class GudaAd {
    public static Context GuContext;
    public static ClassLoader mClassLoader;

    // The app's start calls this once, before any ad loads.
    public static void init(Context context) {
        GuContext = context.getApplicationContext();
        mClassLoader = GuContext.getClassLoader();
    }
}
