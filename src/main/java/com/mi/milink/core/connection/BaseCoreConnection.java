package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接的状态与事件通知
 */
public abstract class BaseCoreConnection implements ICoreConnection {

    public final List<OnConnectionListener> listeners = new CopyOnWriteArrayList<>();

    private final CoreConnectionOptions connectionOptions;

    private volatile int currentState = 0;

    public BaseCoreConnection(CoreConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    @Override
    public int getId() {
        return connectionOptions.id;
    }

    @Override
    public int getCurrentState() {
        return currentState;
    }

    public CoreConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public abstract void notifyChannelDead(CoreException e);

    protected void notifyConnecting(boolean proactive) {
        currentState = 1;
        for (OnConnectionListener l : listeners) {
            l.onConnecting(proactive);
        }
    }

    protected void notifyConnected(boolean proactive, String localIp) {
        currentState = 2;
        for (OnConnectionListener l : listeners) {
            l.onConnected(proactive, localIp);
        }
    }

    protected void notifyConnectFailed(boolean proactive, CoreException e) {
        currentState = 5;
        for (OnConnectionListener l : listeners) {
            l.onConnectFailed(proactive, e);
        }
    }

    protected void notifyDisconnecting(boolean proactive, CoreException e) {
        currentState = 3;
        for (OnConnectionListener l : listeners) {
            l.onDisconnecting(proactive, e);
        }
    }

    protected void notifyDisconnected(boolean proactive, CoreException e) {
        currentState = 4;
        for (OnConnectionListener l : listeners) {
            l.onDisconnected(proactive, e);
        }
    }
}
