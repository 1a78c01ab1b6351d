package com.mi.milink.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.mi.milink.core.bean.NetState;

/**
 * 当前网络状态，取自系统 ConnectivityManager
 */
public class CoreNetStateManager {

    private static final CoreNetStateManager INSTANCE = new CoreNetStateManager();

    private volatile Context context;

    public static CoreNetStateManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public NetState getLatestNetState() {
        final ConnectivityManager cm = context == null ? null : context.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities nc = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return NetState.NONE;
        }
        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetState.WIFI : NetState.MOBILE;
    }
}
