package com.miui.zeus.mimo.sdk;

public interface DownloadControl {
    void cancel();

    void pause();

    void resume();
}
