/*
 * Loads a template ad and shows it at once in the banner container of the controller returned by
 * `AdController.getInstance()`. No report is sent, so the base handler's reply step never runs and
 * `applyContainer` has nothing to do.
 */
package com.gu.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.gu.mobilead.GudaAdCallback;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

public final class SingleTemplateAd extends BaseTemplateAd {
    private MMAdConfig adConfig;
    MMTemplateAd loadedAd;

    public SingleTemplateAd(AdController adController) {
        super(StringDecoder.decode("cf84fd3ffbe748c62f"), adController);
    }

    private static MMTemplateAd getLoadedAd(SingleTemplateAd singleTemplateAd) {
        return singleTemplateAd.loadedAd;
    }

    private static MMTemplateAd setLoadedAd(SingleTemplateAd singleTemplateAd, MMTemplateAd ad) {
        singleTemplateAd.loadedAd = ad;
        return ad;
    }

    private static void failWithMessage(SingleTemplateAd singleTemplateAd, String message) {
        singleTemplateAd.fail(message);
    }

    private static void failWithCode(SingleTemplateAd singleTemplateAd, String message) {
        singleTemplateAd.fail(message);
    }

    /**
     * Left empty, because this class shows the ad directly on load.
     */
    @Override
    protected final void applyContainer(boolean inVideoContainer) {
    }

    @Override
    public final void load(Activity activity, ViewGroup viewGroup, GudaAdCallback callback, AdModel.AdParams adParams) {
        super.load(activity, viewGroup, callback, adParams);
        MMAdTemplate template = new MMAdTemplate(activity, adParams.slotId);
        template.onCreate();
        // Built once, with the container from the first load; later loads reuse it.
        if (this.adConfig == null) {
            this.adConfig = new MMAdConfig();
            this.adConfig.imageHeight = 1920;
            this.adConfig.imageWidth = 1080;
            this.adConfig.setTemplateContainer(viewGroup);
        }
        // The previous ad is destroyed before a new load replaces it.
        MMTemplateAd previousAd = this.loadedAd;
        if (previousAd != null) {
            previousAd.destroy();
        }
        template.load(this.adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public final void onTemplateAdLoadError(MMAdError error) {
                StringDecoder.decode("ce94ca");
                StringBuilder sb = new StringBuilder();
                sb.append(StringDecoder.decode("e59ef118fbfc6cd91e488dda3e6736a4d3eec691a4a441a0c48c1ad9f7a12507a31291"));
                sb.append(error.errorMessage);
                sb.append(StringDecoder.decode("82c1ca1efef601d93917"));
                sb.append(error.errorCode);
                // Only the numeric error code is forwarded, as text.
                SingleTemplateAd.failWithMessage(SingleTemplateAd.this, "" + error.errorCode);
            }

            @Override
            public final void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // The first ad is shown as a banner with `showAd`, using the singleton
                // controller's banner container rather than `this.manager`.
                if (list != null && list.size() > 0) {
                    SingleTemplateAd.this.loadedAd = list.get(0);
                    showAd(SingleTemplateAd.this.loadedAd, false, AdController.getInstance().bannerContainer);
                    return;
                }
                // A null or empty result fails with a fixed message.
                SingleTemplateAd.this.fail(StringDecoder.decode("cc828910feb353d53e5892c421"));
            }
        });
    }
}
