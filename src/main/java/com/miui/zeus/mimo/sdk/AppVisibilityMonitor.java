package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Tells its listeners when the app comes to the foreground (true) or goes to the background (false). */
public class AppVisibilityMonitor implements Application.ActivityLifecycleCallbacks {
    private static final AppVisibilityMonitor INSTANCE = new AppVisibilityMonitor();

    // weak: the popups add themselves and never leave
    private final Set<AppVisibilityListener> listeners = Collections.newSetFromMap(new WeakHashMap<AppVisibilityListener, Boolean>());
    private int startedCount;

    public static AppVisibilityMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        startedCount = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(AppVisibilityListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(boolean visible) {
        for (AppVisibilityListener listener : new ArrayList<AppVisibilityListener>(listeners)) {
            listener.onVisibilityChanged(visible);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            notifyListeners(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            notifyListeners(false);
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
