import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ffzz.MainActivity;
import com.example.mylibrary.R;
import com.gu.ad.AdController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: launches the launcher Activity and prints what the screen shows.
 * Run: mvn -B -q -Pexamples test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(String indent, View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(indent + "  ", ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== privacy dialog");
        print("", dialog.getWindow().getDecorView());
        System.out.println("== enter");
        dialog.findViewById(R.id.btn_enter).performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("dialog showing: " + dialog.isShowing());
        System.out.println("== screen");
        print("", activity.getWindow().getDecorView());
        System.out.println("ads in the video container: " + AdController.getInstance().videoContainer.getChildCount());
    }
}
