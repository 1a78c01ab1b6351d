import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.example.vivo_4424_adsdk.R;
import com.miui.zeus.mimo.sdk.AdPopupManager;
import com.miui.zeus.mimo.sdk.DownloadListener;
import com.miui.zeus.mimo.sdk.DownloadTask;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;

/**
 * The MiMo parts at work: one activation popup for an installed app, then one APK download.
 * Run: mvn -B -q -Pexamples test -Dtest=MiMoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiMoExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);

        // an installed game with a launcher entry
        ComponentName main = new ComponentName("com.example.game", "com.example.game.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        BaseAdInfo adInfo = new BaseAdInfo(new JSONObject(
                "{id:7,packageName:'com.example.game',appName:'Example Game',popupActivate:true,popupShowMode:1}"));
        AdPopupManager.getInstance().schedulePopup(adInfo, System.currentTimeMillis());
        System.out.println("activation popup scheduled for " + adInfo.getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        System.out.println("popup shown: " + ((TextView) dialog.findViewById(R.id.mimo_popup_title)).getText());
        dialog.findViewById(R.id.mimo_popup_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("\"open\" tapped; popup still showing: " + dialog.isShowing());
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());

        DownloadTask task = new DownloadTask(app);
        task.setListener(new DownloadListener() {
            public void onDownloadFailed(DownloadTask task, int code) { System.out.println("download failed: " + code); }
            public void onProgress(DownloadTask task, int percent) { System.out.println("progress: " + percent + "%"); }
            public void onDownloadSuccess(DownloadTask task) { System.out.println("download running"); }
            public void onDownloadCancel(DownloadTask task) { System.out.println("download paused"); }
            public void onDownloadError(DownloadTask task, String filePath) { System.out.println("downloaded: " + filePath); }
        });
        task.download("http://127.0.0.1/game.apk", "Example Game");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        System.out.println("queued with the DownloadManager: " + request.getUri() + " -> " + request.getDestination());

        // the system's download service moves it on and tells the observers
        long[][] steps = {{DownloadManager.STATUS_RUNNING, 0}, {DownloadManager.STATUS_RUNNING, 400}, {DownloadManager.STATUS_SUCCESSFUL, 1000}};
        for (long[] step : steps) {
            if (step[0] == DownloadManager.STATUS_SUCCESSFUL) {
                new File(request.getDestination().getPath()).createNewFile();
            }
            request.setStatus((int) step[0]);
            request.setBytesSoFar(step[1]);
            request.setTotalSize(1000);
            app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/0"), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        task.install();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
    }
}
