package com.example.ffzz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.example.mylibrary.R;
import com.gu.ad.AdController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartAsksForConsentThenAnAdReachesTheScreen() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = game.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AdController controller = AdController.getInstance();
        assertTrue(controller.videoContainer == null || controller.videoContainer.getContext() != activity);

        dialog.findViewById(R.id.btn_enter).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        assertEquals(activity, controller.videoContainer.getContext());
        assertEquals(1, controller.videoContainer.getChildCount());

        RuntimeEnvironment.setQualifiers("+land"); // turning the phone keeps the game's activity and its ads
        game.configurationChange();
        assertEquals(activity, game.get());
        assertEquals(1, controller.videoContainer.getChildCount());
    }
}
