package com.miui.zeus.mimo.sdk.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.MimoLogger;

/** Opens an installed app through the ad's deeplink. */
public class RemoteInstallProxy {
    private static final String TAG = "RemoteInstallProxy";

    private final Context context;

    public RemoteInstallProxy(Context context) {
        this.context = context;
    }

    /** @return false when there is no deeplink or the app has nothing to open it */
    public boolean launch(String deeplink, String logExtra, String packageName) {
        if (TextUtils.isEmpty(deeplink)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setPackage(packageName);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MimoLogger.info(TAG, "launched " + deeplink + " " + logExtra);
        return true;
    }
}
