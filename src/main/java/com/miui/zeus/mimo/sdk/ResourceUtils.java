package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class ResourceUtils {

    /** The id of the app's style of that name, 0 when there is none. */
    public static int getStyleId(String name) {
        Context context = AppContext.getContext();
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
