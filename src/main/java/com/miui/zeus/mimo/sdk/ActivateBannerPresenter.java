/*
 * Shows an activation prompt as a timed banner over the current top activity and passes its button
 * taps and its attach and detach events to the caller's callback. show builds the style-B view,
 * wires up its buttons and attach listener, and hands it to a TimedPopup for the item's display
 * duration. The popup field holds the banner that dismiss closes. The presenter registers with the
 * app visibility monitor on construction, so a visible report closes any open banner.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.mimo.sdk.activate.view.ActivatePopupStyleViewB;

public class ActivateBannerPresenter implements ActivatePopup, AppVisibilityListener {

    /**
     * Banner from the latest show call; dismiss clears it, so a second dismiss does nothing.
     */
    private TimedPopup popup;

    public ActivateBannerPresenter() {
        AppVisibilityMonitor.getInstance().addListener(this);
    }

    @Override
    public void show(PopupItem item, final ActivateCallback callback) {
        Activity topActivity = TopActivityTracker.getInstance().getTopActivity();
        // With no usable top activity there is nowhere to attach the view, so the caller gets
        // onDismissed at once and never onShown.
        if (topActivity == null || ActivityStateUtils.isUnavailable(topActivity)) {
            if (callback != null) {
                callback.onDismissed();
            }
            return;
        }

        ActivatePopupStyleViewB styleView = ActivatePopupStyleViewB.create(topActivity);
        styleView.setImage(item.getImage());
        styleView.setTitle(buildTitle(item));
        styleView.setClickOpenBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onOpenClicked(v);
                }
            }
        });
        styleView.setClickCancelBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancelClicked(v);
                }
            }
        });
        // Shown and dismissed follow the view's window attach and detach, so they track whatever
        // TimedPopup does with the view, including any removal it makes.
        styleView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (callback != null) {
                    callback.onShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (callback != null) {
                    callback.onDismissed();
                }
            }
        });
        // Assigning here replaces any banner still held from an earlier show, so dismiss reaches
        // only the newest one.
        popup = TimedPopup.create(styleView, item.getDisplayDuration());
        popup.show();
    }

    @Override
    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            dismiss();
        }
    }

    /**
     * Joins fixed text pieces around the app name; a null or empty name becomes an empty string,
     * so the literal "null" never reaches the title.
     */
    private String buildTitle(PopupItem item) {
        return new StringBuilder(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .append(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .append(TextUtils.isEmpty(item.getAppName()) ? "" : item.getAppName())
                .append(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .append(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .toString();
    }
}
