package com.mi.milink.core.heartbeat;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.exception.CoreException;

/**
 * 心跳策略：只在长连接且已连接时心跳，心跳失败到认定连接已死时通知监听者
 */
public abstract class BaseHeartbeatStrategy {

    protected final CoreLinkClient mCoreLinkClient;
    protected final IHeartbeatProtocol mHeartBeatProtocol;
    private final OnHeartbeatDeadListener mDeadListener;

    public BaseHeartbeatStrategy(CoreLinkClient client, IHeartbeatProtocol protocol, OnHeartbeatDeadListener listener) {
        this.mCoreLinkClient = client;
        this.mHeartBeatProtocol = protocol;
        this.mDeadListener = listener;
    }

    public int getId() {
        return mCoreLinkClient.getId();
    }

    public boolean canHeartbeat() {
        return mCoreLinkClient.isLongConnection() && mCoreLinkClient.isConnected();
    }

    public void notifyHeartbeatDead(CoreException e) {
        if (mDeadListener != null) {
            mDeadListener.onHeartbeatDead(e);
        }
    }

    public abstract void heartbeat();

    public abstract void startHeartbeatEngine();

    public abstract void stopHeartbeatEngine();
}
