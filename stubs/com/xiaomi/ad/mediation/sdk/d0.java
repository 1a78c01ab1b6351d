package com.xiaomi.ad.mediation.sdk;

import com.miui.zeus.mimo.sdk.TemplateAd;
import com.miui.zeus.mimo.sdk.ad.template.TemplateAdImpl;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import org.json.JSONObject;

import java.util.Map;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): its MiMo template ad, whose field b holds
// the MiMo TemplateAd carrying the ad's info, made from the slot id.
public class d0 extends MMTemplateAd {
    private final TemplateAd b;

    public d0(String slotId, MMAdConfig config) {
        super("Ad " + slotId, config);
        b = new TemplateAd(new TemplateAdImpl(new BaseAdInfo(new JSONObject(Map.of("title", "Ad " + slotId,
                "packageName", "com.example." + slotId, "targetType", 1, "adStyle", 1, "buttonName", "Open",
                "appDeveloper", "Developer of " + slotId, "adMark", "AD", "brand", "Brand " + slotId)))));
    }
}
