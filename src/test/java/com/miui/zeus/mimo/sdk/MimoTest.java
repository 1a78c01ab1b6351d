package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.example.vivo_4424_adsdk.R;
import com.miui.zeus.mimo.sdk.action.RemoteInstallProxy;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.android.ApkFileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MimoTest {
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        IntentFilter deeplink = new IntentFilter(Intent.ACTION_VIEW);
        deeplink.addCategory(Intent.CATEGORY_DEFAULT);
        deeplink.addDataScheme("game");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, deeplink);
    }

    private static BaseAdInfo ad(String json) throws Exception {
        return new BaseAdInfo(new JSONObject("{id:1,packageName:'com.example.game',appName:'Game',popupActivate:true,"
                + "popupShowMode:1,popupMinInterval:0" + json + "}"));
    }

    /** The view of that id in the newest window that has one. */
    private static View find(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static String title() {
        View view = find(R.id.mimo_popup_title);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Runs the main looper until the background threads have brought about the condition. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private final DownloadListener listener = new DownloadListener() {
        public void onDownloadFailed(DownloadTask task, int code) { events.add("failed " + code); }
        public void onProgress(DownloadTask task, int percent) { events.add("progress " + percent); }
        public void onDownloadSuccess(DownloadTask task) { events.add("started"); }
        public void onDownloadCancel(DownloadTask task) { events.add("paused"); }
        public void onDownloadError(DownloadTask task, String filePath) { events.add(filePath); }
    };

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Moves the download on as the system's download service does, and tells the observers. */
    private void progress(long id, int status, long bytes) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(200);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        idle(0);
    }

    private ActivatePopup.ActivateCallback recorder() {
        return new ActivatePopup.ActivateCallback() {
            public void onOpenClicked(View view) { events.add("open"); }
            public void onCancelClicked(View view) { events.add("cancel"); }
            public void onShown() { events.add("shown"); }
            public void onDismissed() { events.add("dismissed"); }
        };
    }

    @Test
    public void activationPopupOpensTheInstalledApp() throws Exception {
        AdPopupManager manager = AdPopupManager.getInstance();
        // one app per process: the manager made in an earlier test launches through this test's app
        Field proxy = AdPopupManager.class.getDeclaredField("installProxy");
        proxy.setAccessible(true);
        proxy.set(manager, new RemoteInstallProxy(app));
        manager.addAdInfo(ad(""));
        assertEquals("Game", manager.removeAdInfo("com.example.game").getAppName());

        manager.schedulePopup(ad(",popupShowMode:0,popupActivity:'android.app.Activity'"), System.currentTimeMillis());
        idle(300);
        waitFor(() -> "Game".equals(title()));
        find(R.id.mimo_popup_open).performClick();
        waitFor(() -> title() == null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game.Main", opened.getComponent().getClassName());

        manager.schedulePopup(ad(",id:2,popupStyle:1,popupProxyLaunch:true,deeplink:'game://open'"), System.currentTimeMillis());
        idle(300);
        waitFor(() -> "Game".equals(title()));
        find(R.id.mimo_popup_open).performClick();
        waitFor(() -> title() == null);
        assertEquals(Uri.parse("game://open"), shadowOf(app).getNextStartedActivity().getData());
        waitFor(PopupQueue::isEmpty);
    }

    @Test
    public void queueDropsExpiredAndNotInstalledAndKeepsTheMinimumInterval() throws Exception {
        AdPopupManager manager = AdPopupManager.getInstance();
        long now = System.currentTimeMillis();
        manager.schedulePopup(ad(",id:11,appName:'Expired',popupExpireDuration:1000"), now - 2000);
        manager.schedulePopup(ad(",id:12,appName:'Absent',packageName:'com.example.absent'"), now - 1500);
        manager.schedulePopup(ad(",id:13,appName:'First',popupMinInterval:1000"), now - 1000);
        manager.schedulePopup(ad(",id:14,appName:'Second',popupMinInterval:1000"), now);
        idle(300);
        waitFor(() -> "First".equals(title()));
        long firstShown = System.currentTimeMillis();
        find(R.id.mimo_popup_cancel).performClick();
        waitFor(() -> "Second".equals(title()));
        assertTrue(System.currentTimeMillis() - firstShown >= 900); // 1000 ms, less the time the test took to see it
        find(R.id.mimo_popup_cancel).performClick();
        waitFor(() -> title() == null && PopupQueue.isEmpty());
    }

    @Test
    public void queueGoesOnWhenTheActivityFinishesBeforeThePopupShows() throws Exception {
        controller.get().finish();
        AdPopupManager.getInstance().schedulePopup(ad(",id:21"), System.currentTimeMillis());
        idle(300);
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // until the queue has posted the show, which finds the activity finishing
        }
        idle(0);
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        waitFor(() -> "Game".equals(title()));
        find(R.id.mimo_popup_cancel).performClick();
        waitFor(() -> title() == null && PopupQueue.isEmpty());
    }

    @Test
    public void presentersShowAndDismissOnePopup() throws Exception {
        PopupItem item = PopupItem.create(ad(",popupDisplayDuration:3000"), System.currentTimeMillis());
        ActivateDialogPresenter dialog = new ActivateDialogPresenter();
        dialog.show(item, recorder());
        idle(0);
        assertEquals("Game", title());
        find(R.id.mimo_popup_open).performClick();
        find(R.id.mimo_popup_cancel).performClick();
        dialog.dismiss();
        idle(0);
        assertNull(title());
        assertEquals(Arrays.asList("shown", "open", "cancel", "dismissed"), events);

        events.clear();
        ActivateBannerPresenter banner = new ActivateBannerPresenter();
        banner.show(item, recorder());
        idle(0);
        find(R.id.mimo_popup_cancel).performClick();
        controller.pause().stop().start().resume();
        idle(0);
        assertNull(title());
        banner.show(item, recorder());
        idle(2900);
        assertEquals("Game", title());
        idle(100);
        assertNull(title());
        assertEquals(Arrays.asList("shown", "cancel", "dismissed", "shown", "dismissed"), events);
    }

    @Test
    public void popupContainerShowsItsContentInAWindow() {
        Activity activity = controller.get();
        PopupContainer container = new PopupContainer(activity).setContent(new TextView(activity));
        container.setOnWindowListener(new PopupContainer.OnWindowListener() {
            public void onAttached(PopupContainer window) { events.add("attached"); }
            public void onDetached(PopupContainer window) { events.add("detached"); }
        });
        container.popupWindow.setDismissCallback(() -> events.add("dismiss"));
        container.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        idle(0);
        assertTrue(container.isShowing());
        assertEquals(1999, ((WindowManager.LayoutParams) container.getRootView().getLayoutParams()).type);
        container.dismiss();
        assertFalse(container.isShowing());
        container.showAsDropDown(activity.getWindow().getDecorView(), 0, 0);
        idle(0);
        assertEquals(1999, ((WindowManager.LayoutParams) container.getRootView().getLayoutParams()).type);
        container.cancel();
        assertFalse(container.isShowing());
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("attached", "detached", "dismiss", "attached", "detached", "dismiss"), events);
    }

    @Test
    public void downloadHandsOnTheFinishedApkAndInstallsIt() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other.apk"))); // the system's ids start at 1
        DownloadTask task = new DownloadTask(app);
        task.setListener(listener);
        task.download("", "Game");
        task.download("http://127.0.0.1/game.apk", "Game");
        DownloadManager.Request request = downloads().getRequest(1);
        assertEquals("Game", shadowOf(request).getTitle());
        String path = shadowOf(request).getDestination().getPath();
        progress(1, DownloadManager.STATUS_RUNNING, 0);
        progress(1, DownloadManager.STATUS_RUNNING, 50);
        Files.write(new File(path).toPath(), "apk".getBytes());
        progress(1, DownloadManager.STATUS_SUCCESSFUL, 200);
        assertEquals(Arrays.asList("failed -100", "started", "progress 25", path), events);

        task.install();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme()); // a file:// URI may not leave the app since Android 7
        assertEquals("apk", new Scanner(app.getContentResolver().openInputStream(install.getData())).next());
        assertEquals("application/vnd.android.package-archive", install.getType());
        task.cancel();
        assertEquals(2, downloads().getRequestCount());

        DownloadTask other = new DownloadTask(app);
        other.download("http://127.0.0.1/other.apk", null);
        other.cancel();
        assertNull(downloads().getRequest(2));
    }

    @Test
    public void alreadyDownloadedFileIsHandedOnAtOnce() throws Exception {
        String url = "http://127.0.0.1/game.apk";
        File file = new File(StorageUtils.getFilesDir(app), UrlUtils.getFileName(url) + ".apk");
        assertTrue(file.createNewFile());
        DownloadTask task = new DownloadTask(app);
        task.setListener(listener);
        task.download(url, "Game");
        assertEquals(Arrays.asList(file.getPath()), events);
        assertEquals(0, downloads().getRequestCount());
        task.install();
        assertEquals(ApkFileProvider.getUri(app, file), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadReportsMinus100() {
        DownloadTask task = new DownloadTask(app);
        task.setListener(listener);
        task.download("http://127.0.0.1/game.apk", "Game");
        progress(0, DownloadManager.STATUS_RUNNING, 0);
        progress(0, DownloadManager.STATUS_FAILED, 0);
        progress(0, DownloadManager.STATUS_SUCCESSFUL, 200);
        assertEquals(Arrays.asList("started", "failed -100"), events);
    }
}
