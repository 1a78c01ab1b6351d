/*
 * Shows an activation prompt as a non-cancelable dialog on the current top activity, with the
 * style-A view as content, and passes its button taps and its show and dismiss events to the
 * caller. show posts a delayed task on the view that calls dismiss after the item's display
 * duration. applyLayout sizes the dialog to the display width less a side margin. The dialog field
 * holds the dialog that dismiss closes. The presenter subscribes to app visibility on construction
 * and dismisses when the app is reported visible.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.miui.zeus.mimo.sdk.activate.view.ActivatePopupStyleViewA;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

public class ActivateDialogPresenter implements ActivatePopup, AppVisibilityListener {

    /**
     * Current dialog; show sets it, and dismiss nulls it only after closing a showing dialog.
     */
    private Dialog dialog;

    public ActivateDialogPresenter() {
        AppVisibilityMonitor.getInstance().addListener(this);
    }

    @Override
    public void show(PopupItem item, final ActivateCallback callback) {
        // A null item returns with no callback at all, unlike the missing-activity case below,
        // which reports onDismissed.
        if (item == null) {
            return;
        }
        Activity topActivity = TopActivityTracker.getInstance().getTopActivity();
        if (topActivity == null || ActivityStateUtils.isUnavailable(topActivity)) {
            if (callback != null) {
                callback.onDismissed();
            }
            return;
        }

        ActivatePopupStyleViewA styleView = ActivatePopupStyleViewA.create(topActivity);

        styleView.setTitle(buildTitle(item));

        styleView.setClickCancelBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancelClicked(v);
                }
            }
        });
        styleView.setClickOpenBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onOpenClicked(v);
                }
            }
        });
        // The timer calls dismiss, which acts on the dialog field as it stands when the delay
        // ends.
        styleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, item.getDisplayDuration());
        // The theme id is looked up by resource name through ResourceUtils.
        dialog = new Dialog(topActivity, ResourceUtils.getStyleId(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, "")));
        dialog.setContentView(styleView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (callback != null) {
                    callback.onShown();
                }
            }
        });
        // onDismissed fires for each close, whether it comes from the timer, a visibility change
        // or another dismiss call.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismissed();
                }
            }
        });
        // Layout is applied before show so the window attributes are in place when the dialog
        // first appears.
        applyLayout(dialog);
        // Outside touches and the back key cannot close it, so it closes only when code calls
        // dismiss, for example from the timer.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void dismiss() {
        // A dialog that is not showing is left alone, and the field keeps its value in that case.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            dismiss();
        }
    }

    private String buildTitle(PopupItem item) {
        return new StringBuilder(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .append(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .append(TextUtils.isEmpty(item.getAppName()) ? "" : item.getAppName())
                .append(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .append(mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""))
                .toString();
    }

    /**
     * Sets the width to the display width minus 12dp on each side and lets the height wrap the
     * content; if 12dp converts to 36 px, a 1080 px display gives 1080 - 72 = 1008 px. Returns
     * without change if the window or its attributes are missing.
     */
    private void applyLayout(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) {
            return;
        }
        int padding = AndroidUtils.dp2px(AppContext.getContext(), 12.0F);
        params.width = AndroidUtils.getDisplayWidth(AppContext.getContext()) - padding * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
