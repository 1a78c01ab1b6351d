/*
 * Queues app-activation popups for advertised apps and shows them one at a time on the main
 * thread. schedulePopup stores a PopupItem and, through a debounced message on a main-looper
 * handler, triggers a flush that moves all pending items into PopupQueue and starts a single
 * background loop in runQueue. That loop drops items that are expired or whose package is not
 * installed, and waits out the minimum interval since the last popup. It then polls the top
 * activity, sets paused and posts the dialog. The dialog's callbacks clear paused and update the
 * last show time, and the running, paused and recheckNeeded flags are shared between the loop
 * thread and those main-thread callbacks.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.mimo.sdk.action.RemoteInstallProxy;
import com.miui.zeus.mimo.sdk.activate.ActivatePopupStyleType;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdPopupManager {
    private static final String TAG = mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, "");

    private static final int MSG_CHECK_QUEUE = 1001;
    /**
     * Used both as the debounce delay before a flush and as the poll period of the waiting loops.
     */
    private static final long POLL_INTERVAL_MS = 300L;

    /**
     * Keyed by package name; a later add for the same package replaces the earlier info.
     */
    private final Map<String, BaseAdInfo> adInfoByPackage = new HashMap<String, BaseAdInfo>();
    /**
     * Pending items keyed by id, held here until triggerFlush drains them into PopupQueue.
     */
    private final Map<Long, PopupItem> popupsById = new HashMap<Long, PopupItem>();

    /**
     * Keeps only a weak reference to this manager.
     */
    private final PopupHandler handler = new PopupHandler(Looper.getMainLooper(), this);

    /**
     * True while a loop run is active; any further runQueue call only fires its listener and
     * returns.
     */
    private boolean running;
    /**
     * Set just before a dialog is posted and cleared in onDismissed; while set, the loop sleeps in
     * 300 ms steps without touching the queue.
     */
    private boolean paused;
    /**
     * Set by a flush that moved items, so the loop abandons its current wait and starts over from
     * the queue head.
     */
    private boolean recheckNeeded;

    private ActivatePopup currentDialog;

    private RemoteInstallProxy installProxy = new RemoteInstallProxy(AppContext.getContext());

    private AdPopupManager() {
    }

    public static AdPopupManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Starts the loop with no listener; does nothing if a run is already active.
     */
    public void startQueue() {
        runQueue(null);
    }

    public void addAdInfo(BaseAdInfo adInfo) {
        if (adInfo == null) {
            return;
        }

        String packageName = adInfo.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        adInfoByPackage.put(packageName, adInfo);
    }

    /**
     * Returns the stored info, or null when none was kept for that package.
     */
    public BaseAdInfo removeAdInfo(String packageName) {
        return adInfoByPackage.remove(packageName);
    }

    /**
     * 激活唤端弹窗展示
     *
     * @param adInfo      广告信息
     * @param triggerTime 触发行为的时间，用于控制弹窗展示时机
     */
    public void schedulePopup(BaseAdInfo adInfo, long triggerTime) {
        // Only ad info with popup activation enabled produces an item.
        if (adInfo == null || !adInfo.isPopupActivate()) {
            return;
        }

        PopupItem popupItem = PopupItem.create(adInfo, triggerTime);
        popupsById.put(popupItem.getId(), popupItem);

        // Dropping the pending message first means a burst of calls yields one flush 300 ms after
        // the last call. Example: calls at 0 and 200 ms give a single flush at 500 ms.
        handler.removeMessages(MSG_CHECK_QUEUE);
        handler.sendEmptyMessageDelayed(MSG_CHECK_QUEUE, POLL_INTERVAL_MS);
    }

    private void triggerFlush() {
        runQueue(new PopupEventListener() {
            @Override
            public void onStart() {
                // onStart runs before the running check, so items are moved into the queue even
                // when a loop is already active, and that loop picks them up.
                List<PopupItem> requests = new ArrayList<PopupItem>();
                for (Map.Entry<Long, PopupItem> entry : popupsById.entrySet()) {
                    PopupItem value = entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    requests.add(value);
                }
                popupsById.clear();
                // True only when at least one item was moved.
                recheckNeeded = !requests.isEmpty();

                PopupQueue.addAll(requests, true);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Each call posts one background task: onStart always runs first, and onFinish runs when the
     * task returns, either at once or after the queue empties.
     */
    public void runQueue(PopupEventListener listener) {
        TaskExecutors.BACKGROUND.execute(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }

                if (running) {
                    if (listener != null) {
                        listener.onFinish();
                    }
                    return;
                }
                running = true;

                // Items added during a run are handled by the same run, which ends only when the
                // queue is empty.
                while (!PopupQueue.isEmpty()) { // 队列是否为空
                    if (paused) {
                        try {
                            Thread.sleep(POLL_INTERVAL_MS);
                        } catch (Exception e) {
                            MimoLogger.error(TAG, e.getMessage());
                        }
                        continue;
                    }

                    // 取出队头的弹窗对象
                    final PopupItem item = PopupQueue.peek();
                    // A null head is removed by position, since there is no item to remove by
                    // value.
                    if (item == null) {
                        PopupQueue.removeHead();
                        continue;
                    }

                    long now = System.currentTimeMillis();

                    // Expired or uninstalled items are dropped before any waiting.
                    if (!isReadyToShow(item, now)) {
                        PopupQueue.remove(item);
                        continue;
                    }

                    // 增加最小弹窗展示间隔
                    long displayPeriod = item.getMinInterval();
                    // Example: minInterval 5000 and last show 2000 ms ago give elapsed 2000 and a
                    // 3000 ms sleep; the item is first checked at now + 3000 and dropped if it
                    // would expire during the wait. A last show time set in the future makes
                    // elapsed negative and the wait longer.
                    long elapsed = now - PopupQueue.getLastShowTime();
                    if (elapsed < displayPeriod) {
                        if (!isReadyToShow(item, now + displayPeriod - elapsed)) {
                            PopupQueue.remove(item);
                            continue;
                        }

                        try {
                            long delay = displayPeriod - elapsed;
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Polls every 300 ms. The wait ends, letting the popup show, when a focused
                    // top activity makes shouldSkip true. It also ends when the item stops being
                    // ready, or when a flush sets recheckNeeded.
                    while (!recheckNeeded) { // 是否需要重新检查弹窗展示条件？
                        Activity topActivity = TopActivityTracker.getInstance().getTopActivity();
                        if (topActivity != null && topActivity.hasWindowFocus()) {
                            if (shouldSkip(item)) {
                                break;
                            }
                        }
                        if (!isReadyToShow(item, System.currentTimeMillis())) {
                            break;
                        }

                        try {
                            Thread.sleep(POLL_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            MimoLogger.error(TAG, e.getMessage());
                        }
                    }

                    if (recheckNeeded) { // 是否需要重新检查弹窗展示条件？
                        // A flush arrived: the flag is cleared and the loop restarts from the head
                        // without showing, and the current item stays queued.
                        recheckNeeded = false;
                        continue;
                    }

                    // Rechecked because the wait may have ended on readiness failing.
                    if (!isReadyToShow(item, System.currentTimeMillis())) {
                        PopupQueue.remove(item);
                        continue;
                    }

                    // Set before posting so the loop does not pick another item while this dialog
                    // is pending; the item stays queued until onShown removes it.
                    paused = true;
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            showPopupWithStyle(item, ActivatePopupStyleType.typeOf(item.getStyleType()), System.currentTimeMillis());
                        }
                    });
                }

                running = false;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }


    // 展示弹窗
    private void showPopupWithStyle(final PopupItem item, final ActivatePopupStyleType style, final long time) {
        EventTracker.track(item.getTrackingKey(), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                ""), isTopActivity(item) ? mimo_1011.text
                .codec.StringDecoder.decode(new byte[]{}, "") : mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""),
                time, "");

        // A previous dialog is dismissed first, so at most one is shown.
        dismissCurrent();
        currentDialog = style.create();
        currentDialog.show(item, new ActivatePopup.ActivateCallback() {
            @Override
            public void onShown() {
                EventTracker.track(item.getTrackingKey(), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                        ""), style == ActivatePopupStyleType.POPUP_A
                                ? mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, "")
                                : mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""),
                        time, "");

                TaskExecutors.BACKGROUND.execute(new Runnable() {
                    @Override
                    public void run() {
                        PopupQueue.remove(item);
                        // The next popup's minimum interval counts from now plus the item's shown
                        // delay.
                        PopupQueue.setLastShowTime(System.currentTimeMillis() + item.getShownDelay());
                    }
                });
            }

            @Override
            public void onOpenClicked(View clickView) {
                EventTracker.track(item.getTrackingKey(), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                        ""), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                        ""), time, "");
                dismissCurrent();
                processPopup(item);
            }

            @Override
            public void onCancelClicked(View clickView) {
                // Only dismisses; no event is tracked and nothing is launched.
                dismissCurrent();
            }

            @Override
            public void onDismissed() {
                // Clearing paused lets the loop resume.
                paused = false;
                currentDialog = null;

                EventTracker.track(item.getTrackingKey(), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                        ""), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                        ""), time, "");

                TaskExecutors.BACKGROUND.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The last show time becomes the dismissal time, so the minimum interval
                        // counts from when the dialog closed.
                        PopupQueue.setLastShowTime(System.currentTimeMillis());
                    }
                });
            }
        });
    }

    private void processPopup(PopupItem item) {
        try {
            String packageName = item.getPackageName();
            // Without proxy launch the popup only records the event; with it, the app is launched
            // through installProxy and the event is recorded only when the launch fails.
            if (!item.isProxyLaunch()) {
                recordPopupEvent(item.getPackageName(), item.getLogExtra());
                return;
            }

            EventTracker.track(item.getTrackingKey(), mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                    "")
                    , null, System.currentTimeMillis(), null);

            boolean success = installProxy.launch(item.getLaunchInfo(), item.getLogExtra(), packageName);

            EventTracker.track(item.getTrackingKey(), success ? mimo_1011.text
                            .codec.StringDecoder.decode(new byte[]{}, "") : mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                            "")
                    , null, System.currentTimeMillis(), null);

            if (!success) {
                recordPopupEvent(item.getPackageName(), item.getLogExtra());
            }
        } catch (Throwable e) {
            // Any Throwable during launch or tracking is logged and not rethrown, so the click
            // callback never fails.
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                    ""), e);
        }
    }

    private void recordPopupEvent(String packageName, String logExtra) {
        MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{},
                ""), packageName);

        // Reports the package and its log extra for the clicked popup.
        StatReporter.getInstance().report(AppContext.getContext(), packageName, logExtra);
    }

    /** 在主线程中运行 */
    private void dismissCurrent() {
        // The null check makes repeated calls harmless.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    private boolean shouldSkip(PopupItem item) {
        // True when the show mode is not 0 or the item's activity is on top; in the wait loop a
        // true result ends the wait and the popup is shown.
        return (item.getShowMode() != 0) || isTopActivity(item);
    }

    /** 是否满足弹窗展示条件 */
    private boolean isReadyToShow(PopupItem item, long now) {
        return !isExpired(item, now) && AndroidUtils.isAppInstalled(AppContext.getContext(), item.getPackageName());
    }

    /** 定时器是否已经过期 */
    private boolean isExpired(PopupItem item, long now) {
        // Example: trigger time 1000 and expire duration 5000 mean the item is expired at 6000
        // (5000 >= 5000) but not at 5999.
        return now - item.getTriggerTime() >= item.getExpireDuration();
    }

    /** 检查顶层Activity */
    private boolean isTopActivity(final PopupItem item) {
        Activity activity = TopActivityTracker.getInstance().getTopActivity();
        if (activity == null) {
            return false;
        }

        // Compares against the fully qualified class name of the top activity.
        return TextUtils.equals(item.getActivityName(), activity.getClass().getName());
    }

    public static class SingletonHolder {
        /**
         * Created when the holder class is first initialised, on the first getInstance call; JVM
         * class initialisation makes this happen once.
         */
        private static final AdPopupManager INSTANCE = new AdPopupManager();

        private SingletonHolder() {
        }

        public static AdPopupManager getInstance() {
            return INSTANCE;
        }
    }

    public static class PopupHandler extends Handler {
        private WeakReference<AdPopupManager> managerRef;

        public PopupHandler(Looper looper, AdPopupManager manager) {
            super(looper);
            managerRef = new WeakReference<AdPopupManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (managerRef == null) {
                return;
            }
            AdPopupManager adPopupManager = managerRef.get();
            if (adPopupManager == null) {
                return;
            }

            switch (msg.what) {
                case MSG_CHECK_QUEUE:
                    // Runs on the main looper; triggerFlush hands the real work to the background
                    // executor.
                    adPopupManager.triggerFlush();
                    break;
                default:
            }
        }
    }

    /**
     * onStart runs before the loop's running check and onFinish after the task ends, on the
     * background thread.
     */
    public interface PopupEventListener {
        public void onFinish();

        public void onStart();

    }
}
