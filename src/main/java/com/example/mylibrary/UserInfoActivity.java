package com.example.mylibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UserInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_page);
        ((TextView) findViewById(R.id.tv_page_text)).setText(R.string.user_info_text);
    }
}
