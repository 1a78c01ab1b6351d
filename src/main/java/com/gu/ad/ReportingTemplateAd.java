/*
 * Loads a template ad and, when the loaded ad is a `d0`, reads its details from the SDK by
 * reflection. It sends them through `Guda.reportAd` with the base class's handler. The reply then
 * drives the base class, which shields the ad or calls `applyContainer` here to show it in the
 * video or banner container. A loaded ad of any other type is stored but neither reported nor
 * shown by this listener.
 */
package com.gu.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.android.support.sdk.Guda;
import com.gu.mobilead.GudaAdCallback;
import com.gu.mobileada.GudaAd;
import com.miui.zeus.mimo.sdk.TemplateAd;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.sdk.d0;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportingTemplateAd extends BaseTemplateAd {
    /**
     * Holds the style read from the reported ad's info.
     */
    int adStyle;
    private MMAdConfig adConfig;
    MMTemplateAd loadedAd;

    public ReportingTemplateAd(AdController adController) {
        super(StringDecoder.decode("cf84fd3ffbe748c62f"), adController);
    }

    private static int storeAdStyle(ReportingTemplateAd reportingTemplateAd, int i) {
        reportingTemplateAd.adStyle = i;
        return i;
    }

    private static MMTemplateAd readLoadedAd(ReportingTemplateAd reportingTemplateAd) {
        return reportingTemplateAd.loadedAd;
    }

    private static MMTemplateAd storeLoadedAd(ReportingTemplateAd reportingTemplateAd, MMTemplateAd ad) {
        reportingTemplateAd.loadedAd = ad;
        return ad;
    }

    private static void failLoadError(ReportingTemplateAd reportingTemplateAd, String message) {
        reportingTemplateAd.fail(message);
    }

    private static int readAdStyle(ReportingTemplateAd reportingTemplateAd) {
        return reportingTemplateAd.adStyle;
    }

    private static void failNoAd(ReportingTemplateAd reportingTemplateAd, String message) {
        reportingTemplateAd.fail(message);
    }

    /**
     * Moves the ad's template container to the chosen controller container before showing it. It
     * relies on `loadedAd`, which is stored before the report is sent.
     */
    @Override
    protected final void applyContainer(boolean inVideoContainer) {
        if (inVideoContainer) {
            this.loadedAd.mConfig.setTemplateContainer(this.manager.videoContainer);
            showAd(this.loadedAd, true, this.manager.videoContainer);
            return;
        }
        this.loadedAd.mConfig.setTemplateContainer(this.manager.bannerContainer);
        showAd(this.loadedAd, false, this.manager.bannerContainer);
    }

    @Override
    public final void load(Activity activity, ViewGroup viewGroup, GudaAdCallback callback, AdModel.AdParams adParams) {
        super.load(activity, viewGroup, callback, adParams);
        MMAdTemplate template = new MMAdTemplate(activity, adParams.slotId);
        template.onCreate();
        // Built once, with the container from the first load; `applyContainer` later sets the real
        // container on the ad's own config.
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
            public final void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // A null or empty result fails with a fixed message.
                if (list == null || list.size() <= 0) {
                    ReportingTemplateAd.this.fail(StringDecoder.decode("cc828910feb353d53e5892c421"));
                    return;
                }
                StringDecoder.decode("ee94ca");
                StringBuilder sb = new StringBuilder();
                sb.append(StringDecoder.decode("d184d314bafa529070"));
                sb.append(list.size());
                // Stored before the report is sent, so `applyContainer` finds the ad when the
                // reply arrives.
                ReportingTemplateAd.storeLoadedAd(ReportingTemplateAd.this, list.get(0));
                if (ReportingTemplateAd.readLoadedAd(ReportingTemplateAd.this) instanceof d0) {
                    // Two reflective lookups: the ad's `TemplateAd` field, then a named field of
                    // its `mAdImpl` that holds the `BaseAdInfo`.
                    BaseAdInfo info = (BaseAdInfo) ReflectUtils.getFieldValueSafe(
                            ((TemplateAd) ReflectUtils.getFieldValueSafe(
                                    ReportingTemplateAd.readLoadedAd(ReportingTemplateAd.this), StringDecoder.decode("c0"))).mAdImpl,
                            StringDecoder.decode("cfaccd38f4f54e"));
                    String packageName = info.getPackageName();
                    String title = info.getTitle();
                    int targetType = info.getTargetType();
                    // Maps target type 1 to 2, 2 to 1, and any other value to 0.
                    int adType = 2;
                    if (targetType != 1) {
                        adType = targetType == 2 ? 1 : 0;
                    }
                    ReportingTemplateAd.storeAdStyle(ReportingTemplateAd.this, info.getAdStyle());
                    StringDecoder.decode("ce94ca");
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(StringDecoder.decode("d194dd1dffa9"));
                    sb2.append(ReportingTemplateAd.readAdStyle(ReportingTemplateAd.this));
                    AppTaskRecord appTaskRecord = new AppTaskRecord();
                    appTaskRecord.adTitle = title;
                    appTaskRecord.adType = adType;
                    appTaskRecord.packageName = packageName;
                    // Always true here, so the active flag key is always sent with value 1.
                    appTaskRecord.active = true;
                    appTaskRecord.buttonName = info.getButtonName();
                    appTaskRecord.appDeveloper = info.getAppDeveloper();
                    appTaskRecord.adMark = info.getAdMark();
                    appTaskRecord.brand = info.getBrand();
                    BaseTemplateAd baseTemplateAd = ReportingTemplateAd.this;
                    // If building the JSON fails, nothing is sent, so no reply comes back and the
                    // base class never places this ad.
                    try {
                        JSONObject json = new JSONObject();
                        json.put(StringDecoder.decode("c39dd93ffbfe44"), appTaskRecord.adTitle);
                        json.put(StringDecoder.decode("c389f91afddd40dd2f"), appTaskRecord.packageName);
                        json.put(StringDecoder.decode("d088d825f3f04a"), baseTemplateAd.adParams.adSource);
                        json.put(StringDecoder.decode("c389fd08eaf6"), appTaskRecord.adType);
                        json.put(StringDecoder.decode("c389e710f7f6"), baseTemplateAd.placeholderId);
                        if (appTaskRecord.active) {
                            json.put(StringDecoder.decode("c180df14"), 1);
                        }
                        json.put(StringDecoder.decode("c099c005f6f6"), appTaskRecord.buttonName);
                        json.put(StringDecoder.decode("cf8cdb1a"), appTaskRecord.adMark);
                        json.put(StringDecoder.decode("c389e015"), baseTemplateAd.adParams.slotId);
                        json.put(StringDecoder.decode("c69bc7"), appTaskRecord.appDeveloper);
                        json.put(StringDecoder.decode("c09fc81ffe"), appTaskRecord.brand);
                        // Passing the base handler routes the reply into `handleMessage`.
                        Guda.reportAd(baseTemplateAd.activity, json, baseTemplateAd.handler, GudaAd.mClassLoader);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public final void onTemplateAdLoadError(MMAdError error) {
                String externalCode = error.externalErrorCode;
                StringDecoder.decode("ce94ca");
                StringBuilder sb = new StringBuilder();
                sb.append(StringDecoder.decode("e59ef118fbfc6cd91e488dda3e6736a4d3eec691a4a441a0c48c1ad9f7a12507a31291"));
                sb.append(error.errorMessage);
                sb.append(StringDecoder.decode("82c1ca1efef601d93917"));
                sb.append(error.errorCode);
                // The failure message joins the error code and the external code with a separator.
                ReportingTemplateAd.failLoadError(ReportingTemplateAd.this, error.errorCode + StringDecoder.decode("8e") + externalCode);
            }
        });
    }
}
