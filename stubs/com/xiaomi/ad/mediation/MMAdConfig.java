package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): the settings of a load.
public class MMAdConfig {
    public int imageWidth;
    public int imageHeight;
    public int adCount;
    private Activity feedActivity;
    public ViewGroup templateContainer;

    public void setFeedActivity(Activity activity) {
        this.feedActivity = activity;
    }

    public void setTemplateContainer(ViewGroup container) {
        this.templateContainer = container;
    }
}
