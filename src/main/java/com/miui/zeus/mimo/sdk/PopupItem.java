package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

/** One activation popup: an ad of an installed app and the time its popup was asked for. */
public class PopupItem {
    private final BaseAdInfo adInfo;
    private final long triggerTime;

    private PopupItem(BaseAdInfo adInfo, long triggerTime) {
        this.adInfo = adInfo;
        this.triggerTime = triggerTime;
    }

    public static PopupItem create(BaseAdInfo adInfo, long triggerTime) {
        return new PopupItem(adInfo, triggerTime);
    }

    public long getId() {
        return adInfo.getId();
    }

    public String getTrackingKey() {
        return String.valueOf(adInfo.getId());
    }

    public String getAppName() {
        return adInfo.getAppName();
    }

    public String getImage() {
        return adInfo.getIconUrl();
    }

    public String getPackageName() {
        return adInfo.getPackageName();
    }

    public String getLogExtra() {
        return adInfo.getLogExtra();
    }

    public String getLaunchInfo() {
        return adInfo.getDeeplink();
    }

    public boolean isProxyLaunch() {
        return adInfo.isPopupProxyLaunch();
    }

    public int getStyleType() {
        return adInfo.getPopupStyle();
    }

    /** Not 0: show over any activity; 0: only over getActivityName(). */
    public int getShowMode() {
        return adInfo.getPopupShowMode();
    }

    public String getActivityName() {
        return adInfo.getPopupActivity();
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public long getDisplayDuration() {
        return adInfo.getPopupDisplayDuration();
    }

    public long getMinInterval() {
        return adInfo.getPopupMinInterval();
    }

    public long getExpireDuration() {
        return adInfo.getPopupExpireDuration();
    }

    public long getShownDelay() {
        return adInfo.getPopupShownDelay();
    }
}
