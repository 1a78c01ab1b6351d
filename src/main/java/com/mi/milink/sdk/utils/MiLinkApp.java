package com.mi.milink.sdk.utils;

import android.content.Context;

public class MiLinkApp {
    private static volatile Context context;
    private static volatile String clientIp;
    private static volatile String clientIsp;

    /**
     * 应用启动时调用
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setClientIp(String ip) {
        clientIp = ip;
    }

    public static void setClientIsp(String isp) {
        clientIsp = isp;
    }
}
