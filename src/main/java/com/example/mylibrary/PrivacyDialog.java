package com.example.mylibrary;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 在构造里设置布局，Privacy 在 show() 之前就要 findViewById
        setContentView(R.layout.privacy_dialog);
        setCancelable(false);
    }
}
