package com.miui.zeus.mimo.sdk.activate.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.example.vivo_4424_adsdk.R;
import com.miui.zeus.mimo.sdk.MimoLogger;
import com.miui.zeus.mimo.sdk.TaskExecutors;

import java.io.InputStream;
import java.net.URL;

/** The banner popup's view: the app's icon, a title, open and close buttons. */
public class ActivatePopupStyleViewB extends ActivatePopupStyleViewA {
    private static final String TAG = "ActivatePopupStyleViewB";

    public ActivatePopupStyleViewB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ActivatePopupStyleViewB create(Activity activity) {
        return (ActivatePopupStyleViewB) LayoutInflater.from(activity).inflate(R.layout.mimo_activate_popup_b, null);
    }

    /** Loads the icon from its url in the background. */
    public void setImage(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final ImageView imageView = findViewById(R.id.mimo_popup_image);
        TaskExecutors.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    MimoLogger.warn(TAG, url, e);
                }
            }
        });
    }
}
