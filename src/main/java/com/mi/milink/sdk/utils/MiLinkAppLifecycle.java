package com.mi.milink.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mi.milink.core.net.CoreNetStateManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用前后台状态：有已 start 的 Activity 即在前台
 */
public class MiLinkAppLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final MiLinkAppLifecycle INSTANCE = new MiLinkAppLifecycle();

    private final List<OnAppStatusChangedListener> listeners = new CopyOnWriteArrayList<>();
    private int startedCount;

    public static MiLinkAppLifecycle get() {
        return INSTANCE;
    }

    /**
     * 应用启动时调用：前后台监听、定时器、网络状态、配置存储的Context
     */
    public static void init(Application application) {
        INSTANCE.startedCount = 0;
        application.registerActivityLifecycleCallbacks(INSTANCE);
        MiLinkAlarmUtils.init(application);
        CoreNetStateManager.getInstance().init(application);
        MiLinkApp.init(application);
    }

    public boolean isAppForeground() {
        return startedCount > 0;
    }

    public void registerAppStatusChangedListener(OnAppStatusChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterAppStatusChangedListener(OnAppStatusChangedListener listener) {
        listeners.remove(listener);
    }

    private void notifyStatus(boolean background) {
        for (OnAppStatusChangedListener l : listeners) {
            l.onAppStatusChanged(background);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedCount == 1) {
            notifyStatus(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0 && --startedCount == 0) {
            notifyStatus(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
