package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

/**
 * 连接的事件
 */
public interface OnConnectionListener {

    default void onConnecting(boolean proactive) {
    }

    default void onConnected(boolean proactive, String localIp) {
    }

    default void onConnectFailed(boolean proactive, CoreException e) {
    }

    default void onDisconnecting(boolean proactive, CoreException e) {
    }

    default void onDisconnected(boolean proactive, CoreException e) {
    }
}
