package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/** Shows a view as a banner at the top of its activity for a given time. */
public class TimedPopup {
    private final View view;
    private final long duration;
    private final PopupContainer container;
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TimedPopup(View view, long duration) {
        this.view = view;
        this.duration = duration;
        this.container = new PopupContainer(view.getContext()).setContent(view);
        container.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static TimedPopup create(View view, long duration) {
        return new TimedPopup(view, duration);
    }

    public void show() {
        container.showAtLocation(((Activity) view.getContext()).getWindow().getDecorView(), Gravity.TOP, 0, 0);
        view.postDelayed(dismissTask, duration);
    }

    public void dismiss() {
        view.removeCallbacks(dismissTask);
        container.dismiss();
    }
}
