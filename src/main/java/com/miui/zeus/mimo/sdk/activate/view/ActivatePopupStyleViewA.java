package com.miui.zeus.mimo.sdk.activate.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.vivo_4424_adsdk.R;

/** The dialog popup's view: a title over cancel and open buttons. */
public class ActivatePopupStyleViewA extends LinearLayout {

    public ActivatePopupStyleViewA(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ActivatePopupStyleViewA create(Activity activity) {
        return (ActivatePopupStyleViewA) LayoutInflater.from(activity).inflate(R.layout.mimo_activate_popup_a, null);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.mimo_popup_title)).setText(title);
    }

    public void setClickCancelBtn(OnClickListener listener) {
        findViewById(R.id.mimo_popup_cancel).setOnClickListener(listener);
    }

    public void setClickOpenBtn(OnClickListener listener) {
        findViewById(R.id.mimo_popup_open).setOnClickListener(listener);
    }
}
