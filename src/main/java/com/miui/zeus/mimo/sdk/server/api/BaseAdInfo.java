package com.miui.zeus.mimo.sdk.server.api;

import org.json.JSONObject;

/** The ad's information as the ad server sends it: one JSON object, read through getters. */
public class BaseAdInfo {
    private final JSONObject json;

    public BaseAdInfo(JSONObject json) {
        this.json = json;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public int getTargetType() {
        return json.optInt("targetType");
    }

    public int getAdStyle() {
        return json.optInt("adStyle");
    }

    public String getButtonName() {
        return json.optString("buttonName");
    }

    public String getAppDeveloper() {
        return json.optString("appDeveloper");
    }

    public String getAdMark() {
        return json.optString("adMark");
    }

    public String getBrand() {
        return json.optString("brand");
    }

    public boolean isPopupActivate() {
        return json.optBoolean("popupActivate");
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getAppName() {
        return json.optString("appName");
    }

    public String getIconUrl() {
        return json.optString("iconUrl");
    }

    public String getLogExtra() {
        return json.optString("logExtra");
    }

    public String getDeeplink() {
        return json.optString("deeplink");
    }

    public int getPopupStyle() {
        return json.optInt("popupStyle");
    }

    public int getPopupShowMode() {
        return json.optInt("popupShowMode");
    }

    public String getPopupActivity() {
        return json.optString("popupActivity");
    }

    public boolean isPopupProxyLaunch() {
        return json.optBoolean("popupProxyLaunch");
    }

    public long getPopupDisplayDuration() {
        return json.optLong("popupDisplayDuration", 5000L);
    }

    public long getPopupMinInterval() {
        return json.optLong("popupMinInterval", 10000L);
    }

    public long getPopupExpireDuration() {
        return json.optLong("popupExpireDuration", 300000L);
    }

    public long getPopupShownDelay() {
        return json.optLong("popupShownDelay");
    }
}
