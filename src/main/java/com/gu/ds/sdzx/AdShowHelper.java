package com.gu.ds.sdzx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.example.mi.UnitAdResult;
import com.example.mi.UniteCallBack;
import com.gu.ad.AdController;
import com.gu.ad.AdModel;
import com.gu.ad.BaseAdHandler;
import com.gu.ad.FeedAd;
import com.gu.ad.ReportingTemplateAd;
import com.gu.ad.SingleTemplateAd;
import com.gu.mobilead.GudaAdCallback;
import com.gu.mobilead.GudaAdResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

// Shows the ad a config names (addata "<handler name>:<slot id>") with the com.gu.ad handlers and passes
// the outcome on to the game's callBack. One handler of each class serves every call, so its next load destroys its last ad.
public class AdShowHelper {
    private final Activity activity;
    private final AdDelayListener listener;
    private final FeedAd feedAd = new FeedAd(AdController.getInstance());
    private final SingleTemplateAd loopAd = new SingleTemplateAd(AdController.getInstance());
    private final ReportingTemplateAd templateAd = new ReportingTemplateAd(AdController.getInstance());

    public AdShowHelper(Activity activity, AdDelayListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void showAd(String config, final UniteCallBack callBack, final AdType type) throws JSONException {
        final JSONObject configObj = new JSONObject(config);
        String[] addata = configObj.getString("addata").split(":");
        AdController controller = AdController.getInstance();
        controller.attach(activity);
        ViewGroup container = controller.bannerContainer;
        BaseAdHandler handler;
        if ("miNativeBanner".equals(addata[0])) {
            handler = feedAd;
            container = controller.videoContainer;
        } else if (type == AdType.LOOP) {
            handler = loopAd;
        } else {
            handler = templateAd;
        }
        handler.load(activity, container, new GudaAdCallback() {
            @Override
            public void result(GudaAdResult result, String message) {
                if (type == AdType.LOOP && result == GudaAdResult.SHOW) {
                    // the next loop ad comes refreshIn ms after this one shows
                    listener.setLoopDelay(configObj.optInt("refreshIn"));
                }
                callBack.callResult(UnitAdResult.valueOf(result.name()));
            }
        }, new AdModel.AdParams(addata[1], configObj.optString("reqTick")));
    }

    // Sleeps by the main looper's clock (so a test clock drives AdUnite's loop); an interrupt ends it early.
    public static void sleep(long millis) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Runnable wake = latch::countDown;
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(wake, millis);
        try {
            latch.await();
        } finally {
            main.removeCallbacks(wake);
        }
    }
}
