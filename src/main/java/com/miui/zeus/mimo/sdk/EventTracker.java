package com.miui.zeus.mimo.sdk;

/** Records the popup's events to the log. */
public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void track(String key, String event, String extra, long timeMs, String extra2) {
        MimoLogger.info(TAG, key + " " + event + " " + extra + " " + timeMs + " " + extra2);
    }
}
