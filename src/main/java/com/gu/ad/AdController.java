package com.gu.ad;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

// The one controller the handlers share: banner and video containers over the activity's content,
// whether a full-screen ad is on show, and the reward stats sent to the Gu service.
public final class AdController {
    private static final AdController INSTANCE = new AdController();
    public FrameLayout bannerContainer;
    public FrameLayout videoContainer;
    public boolean adShown;
    public JSONObject rewardStats = new JSONObject();

    public static AdController getInstance() {
        return INSTANCE;
    }

    // Lays the containers over the activity's content: the banner at the bottom, the video in the centre.
    public void attach(Activity activity) {
        if (bannerContainer != null && bannerContainer.getContext() == activity) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        bannerContainer = new FrameLayout(activity);
        content.addView(bannerContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        videoContainer = new FrameLayout(activity);
        content.addView(videoContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    // Lets go of the reward stats once they are sent; the ad on show stays where it is.
    public void destroy() {
        rewardStats = new JSONObject();
    }
}
