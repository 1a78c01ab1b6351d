package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/** A PopupWindow that calls its DismissCallback when it goes. */
public class CallbackPopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {
    private DismissCallback dismissCallback;

    public CallbackPopupWindow(Context context) {
        super(context);
        setOnDismissListener(this);
    }

    public CallbackPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        setOnDismissListener(this);
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onDismiss() {
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    public interface DismissCallback {
        void onDismiss();
    }
}
