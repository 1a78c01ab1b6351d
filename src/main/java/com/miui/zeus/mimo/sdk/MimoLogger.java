package com.miui.zeus.mimo.sdk;

import android.util.Log;

import java.util.Arrays;

public class MimoLogger {

    public static void debug(String tag, String msg, Object... args) {
        Log.d(tag, args.length == 0 ? msg : msg + " " + Arrays.toString(args));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
