package com.mi.milink.log.logger;

import android.util.Log;

/**
 * 基于 android.util.Log 的日志器，消息带客户端 id，有参数时按 String.format 格式化
 */
public class Logger {

    private final String prefix;

    public Logger(int id) {
        this.prefix = "[" + id + "] ";
    }

    public void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    private String format(String msg, Object[] args) {
        return prefix + (args.length == 0 ? msg : String.format(msg, args));
    }
}
