package com.example.ffzz;

import android.app.Application;

import com.gu.mobileada.GudaAd;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;
import com.miui.zeus.mimo.sdk.AppContext;
import com.miui.zeus.mimo.sdk.AppVisibilityMonitor;
import com.miui.zeus.mimo.sdk.TopActivityTracker;

/** Sets going what the SDK parts read: the ad layer's context, MiMo's trackers, MiLink's app lifecycle. */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GudaAd.init(this);
        AppContext.init(this);
        TopActivityTracker.getInstance().init(this);
        AppVisibilityMonitor.getInstance().init(this);
        MiLinkAppLifecycle.init(this);
    }
}
