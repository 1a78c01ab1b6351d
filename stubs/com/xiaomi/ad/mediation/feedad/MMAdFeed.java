package com.xiaomi.ad.mediation.feedad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): loads feed ads. The answer comes on the
// main thread: one ad made from the slot id, or the load error when the slot id is empty.
public class MMAdFeed {
    private final String slotId;

    public MMAdFeed(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, FeedAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(slotId)) {
                listener.onFeedAdLoadError(new MMAdError(-300, "no ad for the slot"));
            } else {
                listener.onFeedAdLoaded(Collections.singletonList(new MMFeedAd(slotId)));
            }
        });
    }

    public interface FeedAdListener {
        void onFeedAdLoadError(MMAdError error);

        void onFeedAdLoaded(List<MMFeedAd> list);
    }
}
