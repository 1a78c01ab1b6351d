package com.example.mylibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_page);
        ((TextView) findViewById(R.id.tv_page_text)).setText(R.string.privacy_policy_text);
        // 联系方式由 Privacy.setContactsText 设置，未设置时为空
        ((TextView) findViewById(R.id.tv_contacts)).setText(Privacy.getInstance().getContactsText());
    }
}
