package com.example.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private final Privacy privacy = Privacy.getInstance();
    private int entered;

    private Activity start(boolean isDialog) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        privacy.showDialog(activity, isDialog, isDialog ? () -> entered++ : null);
        return activity;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static Dialog click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return dialog;
    }

    // a new start still asks: no consent was saved
    private void assertAskedAgain() {
        Dialog before = ShadowDialog.getLatestDialog();
        start(true);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(0, entered);
    }

    @Test
    public void consentAtFirstStartThenEntersAtOnce() {
        Activity activity = start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        Spanned tips = (Spanned) ((TextView) dialog.findViewById(R.id.tv_privacy_tips)).getText();
        String top = activity.getString(R.string.top);
        ForegroundColorSpan span = tips.getSpans(0, tips.length(), ForegroundColorSpan.class)[0];
        assertEquals(tips.toString().indexOf(top), tips.getSpanStart(span));
        assertEquals(top.length(), tips.getSpanEnd(span) - tips.getSpanStart(span));
        assertEquals(0, entered);

        click(R.id.btn_enter);
        assertFalse(dialog.isShowing());
        assertEquals(1, entered);

        start(true); // next start, consent saved: no dialog
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, entered);
    }

    @Test
    public void exitSavesNoConsentAndFinishes() {
        Activity activity = start(true);
        assertFalse(click(R.id.btn_exit).isShowing());
        assertTrue(activity.isFinishing());
        assertAskedAgain();
    }

    @Test
    public void floatingButtonDragsAndTapOpensReadOnlyDialog() {
        Activity activity = start(false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button instanceof DragFloatActionButton);

        float x = button.getX(), y = button.getY();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(x + 100, button.getX(), 0.1);
        assertEquals(y + 50, button.getY(), 0.1);
        assertEquals(null, ShadowDialog.getLatestDialog());

        touch(button, MotionEvent.ACTION_DOWN, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 111, 60);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_exit).getVisibility());
        assertEquals(activity.getString(R.string.privacy_read), text(dialog.findViewById(R.id.btn_enter)));
        click(R.id.btn_enter);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertAskedAgain();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void linksOpenAgreementAndPolicyPages() {
        Activity activity = start(true);
        privacy.setContactsText("game@example.com");
        click(R.id.tv_user_info);
        assertEquals(activity.getString(R.string.user_info_text), text(page(activity, UserInfoActivity.class)
                .findViewById(R.id.tv_page_text)));
        click(R.id.tv_privacy_info);
        Activity policy = page(activity, PrivacyPolicyActivity.class);
        assertEquals(activity.getString(R.string.privacy_policy_text), text(policy.findViewById(R.id.tv_page_text)));
        assertEquals("如有建议或意见，邮箱联系我们：game@example.com", text(policy.findViewById(R.id.tv_contacts)));
    }

    private static Activity page(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void quitConfirmationFinishesOnlyOnConfirm() {
        Activity activity = start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        confirm(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertAskedAgain();
    }

    private void confirm(int button) {
        privacy.setDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // AlertDialog posts its button clicks
    }
}
