/*
 * Keeps a long connection alive by sending heartbeat requests on an alarm and adapting the
 * interval to how those requests fare. startHeartbeatEngine sets running, registers the alarm and
 * app-status listeners and arms the heartbeat alarm at initInterval. Each alarm calls heartbeat,
 * which sends one request through the client. A response clears failures, lengthens the interval
 * every third success and re-arms the alarm, while a failure shortens it and resends at once until
 * three in a row report the connection dead. Returning to the foreground checks whether the alarm
 * stalled, and stopHeartbeatEngine cancels the call, resets counters and unregisters everything.
 */
package com.mi.milink.sdk.dispatch;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.SystemClock;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CanceledException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.exception.HeartbeatException;
import com.mi.milink.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.milink.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.utils.MiLinkAlarmUtils;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;
import com.mi.milink.sdk.utils.OnAppStatusChangedListener;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AlarmHeartbeatStrategy extends BaseHeartbeatStrategy {

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY = 3;

    /**
     * Static, so every instance shares this one monitor; it guards reads and writes of
     * currentCall.
     */
    public static final Object LOCK = new Object();

    /**
     * When false, alarms are only re-armed while the app is in the foreground, and the background
     * alarm is never started.
     */
    public final boolean   backgroundEnabled;
    /**
     * Runs heartbeatCheckTask on the MiLink looper; stopHeartbeatEngine clears all of its pending
     * work.
     */
    public final Handler   handler;
    /**
     * Set by a successful start and cleared by stop; heartbeat and both call callbacks do nothing
     * while it is false.
     */
    public final AtomicBoolean running      = new AtomicBoolean(false);
    /**
     * Counts successes and is reset only by stop and the forced heartbeats on the foreground path,
     * not by failures.
     */
    public final AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Consecutive failures; each response resets it, and reaching MAX_RETRY reports the connection
     * dead.
     */
    public final AtomicInteger failCount    = new AtomicInteger(0);
    /**
     * 当前心跳间隔
     */
    public final AtomicInteger currentInterval = new AtomicInteger(0);
    public final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * elapsedRealtime of the last successful response; it starts at 0, so the first foreground
     * check before any success sees a gap as long as the device uptime.
     */
    public final AtomicLong  lastHeartbeatTime = new AtomicLong(0);
    /**
     * The in-flight heartbeat call, or null when none is pending; always accessed under LOCK.
     */
    public       volatile RealLinkCall currentCall;
    public       int        initInterval;
    public       int        maxInterval;    // 毫秒
    public       int        increaseStep;   // 心跳间隔增长梯度，单位:毫秒
    public       int        decreaseStep;   // 心跳间隔下降梯度，单位:毫秒
    /**
     * Set when the app returns after more than 5 minutes without a success; the next failure then
     * reports the connection dead at once instead of retrying.
     */
    public       volatile boolean intervalExceeded = false;

    /**
     * Receives alarms for every id, so it acts only on this instance's heartbeat and background
     * ids.
     */
    public final MiLinkAlarmUtils.OnAlarmReceiveListener alarmListener = new MiLinkAlarmUtils.OnAlarmReceiveListener() {
        @Override
        public void onAlarmReceive(final long alarmId, final int pid, final PendingIntent pendingIntent) {
            MiLinkLog.get(getId())
                     .d("MiLinkHeartbeatStrategy", "AlarmManager received,alarm id:" + alarmId + ",pid:" + pid);
            if(alarmId == getHeartbeatAlarmId()) {
                if(backgroundEnabled || MiLinkAppLifecycle.get().isAppForeground()) {
                    heartbeat();
                }
            } else if(alarmId == getBackgroundAlarmId() && backgroundEnabled) {
                //后台再次重启一下前台心跳
                MiLinkAlarmUtils.stop(getHeartbeatAlarmId());
                setCurrentInterval(initInterval);
                heartbeat();
            }
        }
    };

    /**
     * Posted after returning to the foreground to confirm that the heartbeat alarm actually fired
     * in time.
     */
    public final Runnable heartbeatCheckTask = new Runnable() {
        @Override
        public void run() {
            final long interval = SystemClock.elapsedRealtime() - lastHeartbeatTime.get();
            //上一次心跳时间在不超过前台心跳间隔的情况下,前台心跳正常自发,不纠正
            if(interval <= currentInterval.get() && MiLinkAlarmUtils.contains(getHeartbeatAlarmId())) {
                MiLinkLog.get(getId()).i("MiLinkHeartbeatStrategy", "check heartbeat task,heartbeat is ok.");
                return;
            }

            // Cancel the pending alarm so it cannot fire again on top of this forced heartbeat.
            MiLinkAlarmUtils.stop(getHeartbeatAlarmId());
            MiLinkLog.get(getId())
                     .i("MiLinkHeartbeatStrategy", "check heartbeat task, heartbeat not triggered, heartbeat now!");
            heartbeat();
            // Interval growth restarts from the base after a forced heartbeat.
            setCurrentInterval(initInterval);
            successCount.getAndSet(0);
        }
    };

    public final OnAppStatusChangedListener appStatusListener = new OnAppStatusChangedListener() {

        @Override
        public void onAppStatusChanged(boolean background) {
            if(background) {
                if(backgroundEnabled) {
                    // The background alarm fires at initInterval and triggers alarmListener's
                    // restart branch.
                    MiLinkAlarmUtils.start(getBackgroundAlarmId(), initInterval);
                    MiLinkLog.get(getId()).i("MiLinkHeartbeatStrategy", "background heartbeat started.");
                }
            } else {
                MiLinkAlarmUtils.stop(getBackgroundAlarmId());
                final long interval = SystemClock.elapsedRealtime() - lastHeartbeatTime.get();
                //上一次心跳时间在不超过前台心跳间隔且不超过5分钟的情况下,前台心跳正常自发,不纠正
                if(interval > currentInterval.get()
                        || interval > 5 * 60 * 1000
                        || !MiLinkAlarmUtils.contains(getHeartbeatAlarmId())) {
                    MiLinkLog.get(getId())
                             .w("MiLinkHeartbeatStrategy",
                                "app in foreground, but latest heartbeat interval is too long, heartbeat now!");

                    // Mark the long gap so that if this heartbeat fails, onFailure reports the
                    // connection dead without retrying.
                    if(interval > 5 * 60 * 1000) {
                        synchronized(AlarmHeartbeatStrategy.this) {
                            intervalExceeded = true;
                        }
                    }

                    MiLinkAlarmUtils.stop(getHeartbeatAlarmId());
                    heartbeat();
                    setCurrentInterval(initInterval);
                    successCount.getAndSet(0);
                } else {
                    // Wait for the remainder of the interval plus 5 s; e.g. interval 60000 and
                    // 40000 elapsed gives remaining 20000 and delay 25000.
                    final long remaining = currentInterval.get() - interval;
                    final long delay = 5 * 1000 + (remaining > 0 ? remaining : 0);
                    // Only one check may be pending, so a quick background/foreground toggle
                    // replaces the earlier one.
                    handler.removeCallbacks(heartbeatCheckTask);
                    MiLinkLog.get(getId())
                             .i("MiLinkHeartbeatStrategy", "app in foreground,check heartbeat task with delay:%d", delay);
                    handler.postDelayed(heartbeatCheckTask, delay);
                }
            }
        }
    };

    public AlarmHeartbeatStrategy(final CoreLinkClient client, final IHeartbeatProtocol protocol, final OnHeartbeatDeadListener listener, final boolean backgroundEnabled) {
        super(client, protocol, listener);
        this.backgroundEnabled = backgroundEnabled;
        this.handler = new Handler(CoreUtils.getMiLinkLooper());
    }

    public void setInitInterval(final int initInterval) {
        // A non-positive value falls back to 30000 ms; the log prints the argument, not the stored
        // value.
        this.initInterval = initInterval > 0 ? initInterval : 30 * 1000;
        MiLinkLog.get(getId()).d("MiLinkHeartbeatStrategy", "heartbeat init interval update:" + initInterval);
    }

    public void setIncreaseStep(final int increaseStep) {
        // Non-positive falls back to 15000 ms.
        this.increaseStep = increaseStep > 0 ? increaseStep : 15 * 1000;
        MiLinkLog.get(getId()).d("MiLinkHeartbeatStrategy", "heartbeat increase interval update:" + increaseStep);
    }

    public void setDecreaseStep(final int decreaseStep) {
        // Non-positive falls back to 30000 ms.
        this.decreaseStep = decreaseStep > 0 ? decreaseStep : 30 * 1000;
        MiLinkLog.get(getId()).d("MiLinkHeartbeatStrategy", "heartbeat decrease interval update:" + decreaseStep);
    }

    public void setMaxInterval(final int maxInterval) {
        // Non-positive falls back to 270000 ms.
        this.maxInterval = maxInterval > 0 ? maxInterval : 270 * 1000;
        MiLinkLog.get(getId()).d("MiLinkHeartbeatStrategy", "heartbeat max interval update:" + maxInterval);
    }

    public final void setCurrentInterval(final int interval) {
        // Floors the value at initInterval but does not cap it; e.g. initInterval 30000 and a
        // request of 20000 stores 30000.
        currentInterval.getAndSet(Math.max(interval, initInterval));
    }

    public final long getHeartbeatAlarmId() {
        // The heartbeat alarm id is the link id plus 100; the background alarm id is the link id
        // plus 30000.
        return getId() + 100;
    }

    private long getBackgroundAlarmId() {
        return getId() + 30 * 1000;
    }

    @Override
    public void heartbeat() {
        // Requires both a usable connection and a started engine; otherwise the tick is only
        // logged.
        if(canHeartbeat() && running.get()) {
            sendHeartbeat();
        } else {
            MiLinkLog.get(getId())
                     .w("MiLinkHeartbeatStrategy",
                        "current can't heartbeat,link mode not LONG_CONNECTION or connection disconnect or heartEngine not start!");
        }
    }

    @Override
    public void startHeartbeatEngine() {
        MiLinkLog.get(getId()).i("MiLinkHeartbeatStrategy", "start heartbeat engine.");
        // Returns before setting running, so a later heartbeat still does nothing.
        if(!canHeartbeat()) {
            MiLinkLog.get(getId())
                     .w("MiLinkHeartbeatStrategy",
                        "current can't heartbeat,link mode not LONG_CONNECTION or connection disconnect!");
            return;
        }

        running.getAndSet(true);
        setCurrentInterval(initInterval);

        MiLinkAlarmUtils.registerAlarmReceiveListener(alarmListener);
        MiLinkAppLifecycle.get().registerAppStatusChangedListener(appStatusListener);

        // Background-only apps with background heartbeat disabled get no alarm here; the
        // foreground listener recovers the heartbeat later.
        if(MiLinkAppLifecycle.get().isAppForeground() || backgroundEnabled) {
            MiLinkAlarmUtils.start(getHeartbeatAlarmId(), initInterval);
        } else {
            MiLinkLog.get(getId())
                     .w("MiLinkHeartbeatStrategy",
                        "start alarm failed, current in background and background heartbeat disabled.");
        }
    }

    @Override
    public void stopHeartbeatEngine() {
        // Makes repeated stops harmless.
        if(!running.get()) {
            return;
        }

        // A null token removes every callback, including a pending heartbeatCheckTask.
        handler.removeCallbacksAndMessages(null);

        // Cleared before cancelling so the cancelled call's onFailure returns early.
        running.getAndSet(false);
        synchronized(LOCK) {
            if(currentCall != null) {
                currentCall.cancel();
                currentCall = null;
            }
        }

        failCount.getAndSet(0);
        successCount.getAndSet(0);
        errorCount.getAndSet(0);
        setCurrentInterval(initInterval);

        MiLinkAlarmUtils.unregisterAlarmReceiveListener(alarmListener);
        MiLinkAppLifecycle.get().unregisterAppStatusChangedListener(appStatusListener);
        MiLinkAlarmUtils.stop(getHeartbeatAlarmId());
        MiLinkAlarmUtils.stop(getBackgroundAlarmId());

        MiLinkLog.get(getId()).i("MiLinkHeartbeatStrategy", "stop heartbeat engine.");
    }

    public final void sendHeartbeat() {
        synchronized(LOCK) {
            // A call is already in flight, so no second heartbeat is started.
            if(currentCall != null && currentCall.isExecuted()) {
                return; //如果正在心跳,不重复心跳
            }
        }

        final IRequestData data = mHeartBeatProtocol == null
                                ? null
                                : mHeartBeatProtocol.getHeartbeatData(mCoreLinkClient);
        // With no protocol or no data the connection is reported dead immediately.
        if(data == null) {
            notifyHeartbeatDead(new HeartbeatException(-1015, "no heart data."));
            return;
        }

        // The alarm stays off while the request runs and is re-armed only on a response; after
        // failures the retries go out directly.
        MiLinkAlarmUtils.stop(getHeartbeatAlarmId()); //停掉下次心跳任务
        final RealLinkCall heartbeatCall;
        synchronized(LOCK) {
            final Request request = new Request.Builder().setNeedResponse(true)
                                                         .setRequestData(data)
                                                         .setTimeout(5000)
                                                         .build();
            // Kept in a local so enqueue uses this call even if a callback clears currentCall
            // first.
            currentCall = mCoreLinkClient.newCall(request, true);
            heartbeatCall = currentCall;
        }
        heartbeatCall.enqueue(new LinkCallback() {
            @Override
            public void onFailure(final LinkCall call, final CoreException e) {
                // Cleared first so the retry below is not blocked by the in-flight check.
                synchronized(LOCK) {
                    currentCall = null;
                }
                // Calls cancelled by stop, or finishing after stop, change no state.
                if(!isRunningAndCanHeartbeat() || e instanceof CanceledException) {
                    return;
                }

                if(intervalExceeded) {
                    synchronized(AlarmHeartbeatStrategy.this) {
                        intervalExceeded = false;
                    }
                    notifyHeartbeatDead(new HeartbeatException(-1015,
                                                               "interval more than " + (5 * 60 * 1000) + " and heartbeat failed,connection dead."));
                    return;
                }

                // With MAX_RETRY 3, the first and second failures retry and the third reports the
                // connection dead.
                if(failCount.incrementAndGet() >= MAX_RETRY) { //重试3次，然后通知连接断开
                    notifyHeartbeatDead(new HeartbeatException(-1015, "heartbeat failed " + MAX_RETRY + " times,connection dead."));
                    return;
                }

                // Shorten the interval; e.g. 60000 with step 30000 becomes 30000, and a value at
                // or below the step is left as it is.
                if(currentInterval.get() > decreaseStep) {
                    setCurrentInterval(currentInterval.get() - decreaseStep);
                }
                MiLinkLog.get(getId())
                         .i("MiLinkHeartbeatStrategy", "heart beat failed,current interval:" + currentInterval.get());
                // The retry is sent immediately, with no delay.
                sendHeartbeat();
            }

            @Override
            public void onResponse(final LinkCall call, final Response response) {
                synchronized(LOCK) {
                    currentCall = null;
                }
                synchronized(AlarmHeartbeatStrategy.this) {
                    intervalExceeded = false;
                }
                if(!isRunningAndCanHeartbeat()) {
                    return;
                }
                failCount.getAndSet(0);
                final int successes = successCount.incrementAndGet();
                int interval = currentInterval.get();
                // E.g. init 30000 and step 15000: the third success gives 45000 and the sixth
                // 60000; 265000 plus a step is capped to a max of 270000.
                if(successes % MAX_RETRY == 0 && interval < maxInterval) { //心跳连续成功MAX_RETRY次,间隔增加increaseStep
                    interval += increaseStep;
                }
                interval = Math.max(interval, initInterval);
                interval = Math.min(interval, maxInterval);

                setCurrentInterval(interval);
                MiLinkLog.get(getId())
                         .d("MiLinkHeartbeatStrategy", "heartbeat success,current interval:" + currentInterval.get());

                // Re-arm the next tick with the adjusted interval.
                if(MiLinkAppLifecycle.get().isAppForeground() || backgroundEnabled) {
                    boolean state = MiLinkAlarmUtils.start(getHeartbeatAlarmId(), currentInterval.get());
                    MiLinkLog.get(getId()).i("MiLinkHeartbeatStrategy", "start alarm state：" + state);
                } else {
                    MiLinkLog.get(getId())
                             .w("MiLinkHeartbeatStrategy",
                                "start alarm failed, heartbeat success but current in background and background heartbeat disabled.");
                }
                // Recorded only on success; the foreground checks compare the time since then
                // against currentInterval.
                lastHeartbeatTime.getAndSet(SystemClock.elapsedRealtime());
            }
        });
    }

    private boolean isRunningAndCanHeartbeat() {
        return canHeartbeat() && running.get();
    }
}
