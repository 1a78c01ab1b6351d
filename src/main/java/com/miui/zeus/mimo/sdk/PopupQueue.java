package com.miui.zeus.mimo.sdk;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/** The popups waiting to show, used from the background threads. */
public class PopupQueue {
    private static final LinkedList<PopupItem> QUEUE = new LinkedList<PopupItem>();
    private static long lastShowTime;

    /** Adds the items; sorted: keep the queue in order of trigger time. */
    public static synchronized void addAll(List<PopupItem> items, boolean sorted) {
        QUEUE.addAll(items);
        if (sorted) {
            Collections.sort(QUEUE, new Comparator<PopupItem>() {
                @Override
                public int compare(PopupItem a, PopupItem b) {
                    return Long.compare(a.getTriggerTime(), b.getTriggerTime());
                }
            });
        }
    }

    public static synchronized boolean isEmpty() {
        return QUEUE.isEmpty();
    }

    public static synchronized PopupItem peek() {
        return QUEUE.peek();
    }

    public static synchronized void removeHead() {
        QUEUE.poll();
    }

    public static synchronized void remove(PopupItem item) {
        QUEUE.remove(item);
    }

    public static synchronized long getLastShowTime() {
        return lastShowTime;
    }

    public static synchronized void setLastShowTime(long time) {
        lastShowTime = time;
    }
}
