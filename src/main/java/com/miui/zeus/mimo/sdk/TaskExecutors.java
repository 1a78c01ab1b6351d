package com.miui.zeus.mimo.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutors {
    /** Runs each task at once, on a thread of its own when the others are busy. */
    public static final Executor BACKGROUND = Executors.newCachedThreadPool();
}
