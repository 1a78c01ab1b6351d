package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;

/** Opens an installed app from its launcher entry and reports that it did. */
public class StatReporter {
    private static final String TAG = "StatReporter";
    private static final StatReporter INSTANCE = new StatReporter();

    public static StatReporter getInstance() {
        return INSTANCE;
    }

    public void report(Context context, String packageName, String logExtra) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            MimoLogger.error(TAG, "no launch entry: " + packageName);
            return;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MimoLogger.info(TAG, "opened " + packageName + " " + logExtra);
    }
}
