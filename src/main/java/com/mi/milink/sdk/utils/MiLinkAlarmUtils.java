package com.mi.milink.sdk.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通过系统 AlarmManager 定时，到时通知监听者（每个 alarm id 一次）
 */
public class MiLinkAlarmUtils {

    private static final String ACTION = "com.mi.milink.sdk.ALARM";
    private static final String EXTRA_ID = "alarm_id";
    private static final List<OnAlarmReceiveListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<Long, PendingIntent> ALARMS = new ConcurrentHashMap<>();
    private static volatile Context sContext;

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long alarmId = intent.getLongExtra(EXTRA_ID, -1);
            final PendingIntent pendingIntent = ALARMS.remove(alarmId);
            if (pendingIntent != null) {
                for (OnAlarmReceiveListener l : LISTENERS) {
                    l.onAlarmReceive(alarmId, Process.myPid(), pendingIntent);
                }
            }
        }
    };

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        ALARMS.clear();
        sContext.registerReceiver(RECEIVER, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    public static boolean start(long alarmId, long intervalMillis) {
        final Context context = sContext;
        if (context == null) {
            return false;
        }
        final Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_ID, alarmId);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        context.getSystemService(AlarmManager.class)
               .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, pendingIntent);
        ALARMS.put(alarmId, pendingIntent);
        return true;
    }

    public static void stop(long alarmId) {
        final PendingIntent pendingIntent = ALARMS.remove(alarmId);
        if (pendingIntent != null) {
            sContext.getSystemService(AlarmManager.class).cancel(pendingIntent);
        }
    }

    public static boolean contains(long alarmId) {
        return ALARMS.containsKey(alarmId);
    }

    public static void registerAlarmReceiveListener(OnAlarmReceiveListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregisterAlarmReceiveListener(OnAlarmReceiveListener listener) {
        LISTENERS.remove(listener);
    }

    public interface OnAlarmReceiveListener {

        void onAlarmReceive(long alarmId, int pid, PendingIntent pendingIntent);
    }
}
