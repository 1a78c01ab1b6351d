package com.xiaomi.ad.mediation.template;

import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): a template ad. showAd puts its view into the
// config's template container and reports shown, clicked and dismissed as the view reaches the window, is
// tapped and leaves the window, until destroy.
public abstract class MMTemplateAd {
    public MMAdConfig mConfig;
    private final String title;
    private boolean destroyed;

    protected MMTemplateAd(String title, MMAdConfig config) {
        this.title = title;
        this.mConfig = config;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        TextView view = new TextView(mConfig.templateContainer.getContext());
        view.setText(title);
        view.setOnClickListener(v -> {
            if (!destroyed) {
                listener.onAdClicked();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!destroyed) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!destroyed) {
                    listener.onAdDismissed();
                }
            }
        });
        mConfig.templateContainer.addView(view);
    }

    public void destroy() {
        destroyed = true;
    }

    public interface TemplateAdInteractionListener {
        void onError(MMAdError error);

        void onAdLoaded();

        void onAdShow();

        void onAdDismissed();

        void onAdClicked();

        void onAdRenderFailed();
    }
}
