package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): a template ad. showAd puts its view (the
// title, then a close control) into the config's template container and reports shown when the view reaches the
// window, clicked when the title is tapped and dismissed when the close control is, until destroy, which takes
// the view out of its container.
public abstract class MMTemplateAd {
    public MMAdConfig mConfig;
    private final String title;
    private boolean destroyed;
    private View view;

    protected MMTemplateAd(String title, MMAdConfig config) {
        this.title = title;
        this.mConfig = config;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        Context context = mConfig.templateContainer.getContext();
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setOnClickListener(v -> {
            if (!destroyed) {
                listener.onAdClicked();
            }
        });
        TextView close = new TextView(context);
        close.setText("×");
        close.setOnClickListener(v -> {
            if (!destroyed) {
                listener.onAdDismissed();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.addView(titleView);
        layout.addView(close);
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!destroyed) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view = layout;
        mConfig.templateContainer.addView(view);
    }

    public void destroy() {
        destroyed = true;
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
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
