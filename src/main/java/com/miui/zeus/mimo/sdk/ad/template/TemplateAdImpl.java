package com.miui.zeus.mimo.sdk.ad.template;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

public class TemplateAdImpl {
    private final BaseAdInfo mAdInfo;

    public TemplateAdImpl(BaseAdInfo adInfo) {
        this.mAdInfo = adInfo;
    }
}
