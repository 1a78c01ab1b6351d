package com.miui.zeus.mimo.sdk;

public interface AppVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
