package com.example.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DragFloatActionButton extends TextView {

    private float lastX, lastY;
    private boolean isDrag;

    public DragFloatActionButton(Context context) {
        super(context);
    }

    public static void showFloatingButton(Activity activity, View.OnClickListener listener) {
        DragFloatActionButton button = new DragFloatActionButton(activity);
        button.setText(R.string.privacy_button);
        button.setTextColor(0xffffffff);
        button.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        button.setPadding(24, 16, 24, 16);
        button.setOnClickListener(listener);
        activity.addContentView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getRawX() - lastX;
        float dy = event.getRawY() - lastY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDrag = false;
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动超过 touchSlop 才算拖动
                if (isDrag || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    isDrag = true;
                    setX(getX() + dx);
                    setY(getY() + dy);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isDrag) {
                    performClick();
                }
                break;
        }
        return true;
    }
}
