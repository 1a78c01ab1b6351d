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
}
