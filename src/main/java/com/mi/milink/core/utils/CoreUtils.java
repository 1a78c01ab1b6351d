package com.mi.milink.core.utils;

import android.os.HandlerThread;
import android.os.Looper;

import com.mi.milink.core.exception.ConnectionClosedByManualException;
import com.mi.milink.core.exception.ConnectionClosedException;
import com.mi.milink.core.exception.CoreException;

import java.net.Socket;

public class CoreUtils {

    private static HandlerThread sThread;

    /**
     * MiLink 自己的后台 Looper（心跳检查、调用超时、重连事件）
     */
    public static synchronized Looper getMiLinkLooper() {
        if (sThread == null || !sThread.isAlive()) {
            sThread = new HandlerThread("milink-looper");
            sThread.start();
        }
        return sThread.getLooper();
    }

    public static CoreException safeException(int code, Throwable t) {
        if (t instanceof CoreException) {
            return (CoreException) t;
        }
        final CoreException e = new CoreException(code, String.valueOf(t));
        e.initCause(t);
        return e;
    }

    public static CoreException safeProactiveException(boolean proactive, CoreException e) {
        if (e != null) {
            return e;
        }
        return proactive ? new ConnectionClosedByManualException(-1011, "connection closed by manual.")
                : new ConnectionClosedException(-1010, "connection closed.");
    }

    public static void closeSocket(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }
}
