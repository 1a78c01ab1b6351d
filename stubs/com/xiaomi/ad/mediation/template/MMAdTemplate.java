package com.xiaomi.ad.mediation.template;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.sdk.d0;

import java.util.Collections;
import java.util.List;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): loads template ads. The answer comes on the
// main thread: one d0 ad made from the slot id, or the load error when the slot id is empty.
public class MMAdTemplate {
    private final String slotId;

    public MMAdTemplate(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, TemplateAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(slotId)) {
                listener.onTemplateAdLoadError(new MMAdError(-300, "no ad for the slot"));
            } else {
                listener.onTemplateAdLoaded(Collections.singletonList(new d0(slotId, config)));
            }
        });
    }

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> list);

        void onTemplateAdLoadError(MMAdError error);
    }
}
