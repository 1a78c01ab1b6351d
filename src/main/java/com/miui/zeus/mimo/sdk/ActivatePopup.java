/*
 * Common contract for activation prompts: show displays an item and reports taps and lifecycle
 * through the callback, and dismiss closes it.
 */
package com.miui.zeus.mimo.sdk;

import android.view.View;

public interface ActivatePopup {

    void show(PopupItem item, ActivateCallback callback);

    void dismiss();

    interface ActivateCallback {
        void onOpenClicked(View view);

        void onCancelClicked(View view);

        void onShown();

        void onDismissed();
    }

}
