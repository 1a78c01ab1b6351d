package com.gu.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.gu.mobilead.GudaAdCallback;
import com.gu.mobilead.GudaAdResult;

// What every ad handler shares: the load's activity, callback and params, a load timeout, and the outcomes.
public class BaseAdHandler {
    public static final long TIMEOUT = 10 * 1000;
    final String placeholderId;
    final AdController manager;
    Activity activity;
    GudaAdCallback callback;
    AdModel.AdParams adParams;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail("timeout");
        }
    };

    public BaseAdHandler(String name, AdController manager) {
        this.placeholderId = name;
        this.manager = manager;
    }

    public void load(Activity activity, ViewGroup viewGroup, GudaAdCallback callback, AdModel.AdParams adParams) {
        this.activity = activity;
        this.callback = callback;
        this.adParams = adParams;
        cancelTimeout();
        timeoutHandler.postDelayed(timeout, TIMEOUT);
    }

    void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeout);
    }

    // Records an ad event (7 shielded, 21 opened) in the log.
    static void reportStat(Activity activity, String placeholderId, AdModel.AdParams adParams, int code, String extra) {
        Log.i(placeholderId, adParams.slotId + " " + code + " " + extra);
    }

    void fail(String message) {
        cancelTimeout();
        callback.result(GudaAdResult.ERROR, message);
    }

    void onShown(boolean feed) {
        cancelTimeout();
        callback.result(GudaAdResult.SHOW, feed ? "feed" : "template");
    }

    // Called when the ad is clicked.
    void onClicked() {
        callback.result(GudaAdResult.CLICK, "");
    }
}
