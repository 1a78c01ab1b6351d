package com.mi.milink.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class MiLinkDeviceUtils {
    /**
     * 当前网络的接入点名称：wifi、apn名或none
     */
    public static String getCurrentApnName() {
        final ConnectivityManager cm = (ConnectivityManager) MiLinkApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return TextUtils.isEmpty(info.getExtraInfo()) ? "mobile" : info.getExtraInfo().toLowerCase();
    }
}
