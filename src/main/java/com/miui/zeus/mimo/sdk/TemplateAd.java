package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.ad.template.TemplateAdImpl;

public class TemplateAd {
    public TemplateAdImpl mAdImpl;

    public TemplateAd(TemplateAdImpl adImpl) {
        this.mAdImpl = adImpl;
    }
}
