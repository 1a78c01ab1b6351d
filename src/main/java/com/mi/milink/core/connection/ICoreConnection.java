package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

public interface ICoreConnection {

    int getId();

    /**
     * 0 未连接，1 连接中，2 已连接，3 断开中，4 已断开，5 连接失败
     */
    int getCurrentState();

    void connect(boolean proactive);

    void connect(boolean proactive, int delayMillis);

    void disconnect(boolean proactive, CoreException e);

    ICoreCallDispatcher getCallDispatcher();

    boolean isConnected();

    boolean isDisconnectedProactive();

    boolean waitForConnect(int timeoutMillis);
}
