package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;

import java.io.File;
import java.util.Collections;
import java.util.List;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): a feed ad made from its slot id, with the
// image stubs/mediation-ad.png. registerView adds the ad mark to the container and reports shown when the
// container reaches the window and clicked when a click view is tapped, until destroy.
public class MMFeedAd {
    private final String slotId;
    private boolean destroyed;

    MMFeedAd(String slotId) {
        this.slotId = slotId;
    }

    public String getTitle() {
        return "Ad " + slotId;
    }

    public String getDescription() {
        return "An ad for " + slotId;
    }

    public List<MMAdImage> getImageList() {
        return Collections.singletonList(new MMAdImage(new File("stubs/mediation-ad.png").toURI().toString()));
    }

    public void registerView(Context context, ViewGroup adContainer, View adView, List<View> clickViews,
            List<View> creativeViews, FrameLayout.LayoutParams markParams, FeedAdInteractionListener listener,
            Object videoListener) {
        TextView mark = new TextView(context);
        mark.setText("AD");
        adContainer.addView(mark, markParams);
        for (View view : clickViews) {
            view.setOnClickListener(v -> {
                if (!destroyed) {
                    listener.onAdClicked(this);
                }
            });
        }
        adContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!destroyed) {
                    listener.onAdShown(MMFeedAd.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public interface FeedAdInteractionListener {
        void onAdClicked(MMFeedAd ad);

        void onAdError(MMFeedAd ad, MMAdError error);

        void onAdShown(MMFeedAd ad);
    }
}
