package com.mi.milink.sdk.utils;

public interface OnAppStatusChangedListener {

    void onAppStatusChanged(boolean background);
}
