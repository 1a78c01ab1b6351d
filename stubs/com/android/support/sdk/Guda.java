package com.android.support.sdk;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Stand-in for the Gu config and report service. It answers each call through the given Handler from a JSON
// settings file, stubs/guda.json or the file the system property guda.settings names: "config" holds the config
// for each AdType key, "placement" the placement settings for each reported adName. It keeps the last report
// and what setOtherAdJsonObect sends.
public class Guda {
    public static JSONObject lastReport;
    public static JSONObject otherAdJson;

    private static JSONObject settings(String part) {
        try (FileInputStream in = new FileInputStream(System.getProperty("guda.settings", "stubs/guda.json"))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(part);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Gu settings unreadable", e);
        }
    }

    public static void getOtherConfig(Activity activity, String key, Handler handler, ClassLoader classLoader) {
        handler.obtainMessage(0, settings("config").optJSONObject(key)).sendToTarget();
    }

    public static void reportAd(Activity activity, JSONObject ad, Handler handler, ClassLoader classLoader) {
        lastReport = ad;
        handler.obtainMessage(0, String.valueOf(settings("placement").optJSONObject(ad.optString("adName")))).sendToTarget();
    }

    public static void setOtherAdJsonObect(JSONObject json, ClassLoader classLoader) {
        otherAdJson = json;
    }
}
