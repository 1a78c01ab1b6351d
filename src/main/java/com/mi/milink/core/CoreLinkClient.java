package com.mi.milink.core;

import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.core.connection.ICoreConnection;
import com.mi.milink.core.connection.OnConnectionListener;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.milink.sdk.dispatch.AlarmHeartbeatStrategy;

import java.util.concurrent.atomic.AtomicInteger;

import app.tcp.connection.ChannelDeadListener;
import app.tcp.connection.TcpConnection;

/**
 * 一条链路：一个 TcpConnection（用给定的调用分发器）和它的心跳。
 * 连接的事件到达本类的 OnConnectionListener 方法（子类覆盖）；通道死掉或心跳认定连接已死时被动断开。
 */
public class CoreLinkClient implements ICoreLinkClient, OnConnectionListener, ChannelDeadListener, OnHeartbeatDeadListener {

    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

    public final AtomicInteger requestIdCounter;
    public final BaseCoreCallDispatcher callDispatcher;
    public volatile TcpConnection connection;
    public final AlarmHeartbeatStrategy heartbeatStrategy;
    private volatile boolean longConnection = true;

    public CoreLinkClient(CoreConnectionInfo connectionInfo, BaseCoreCallDispatcher callDispatcher, AtomicInteger requestIdCounter,
                          IHeartbeatProtocol heartbeatProtocol, boolean backgroundHeartbeat) {
        this.requestIdCounter = requestIdCounter;
        this.callDispatcher = callDispatcher;
        this.connection = newConnection(connectionInfo);
        this.heartbeatStrategy = new AlarmHeartbeatStrategy(this, heartbeatProtocol, this, backgroundHeartbeat);
        heartbeatStrategy.setInitInterval(0);
        heartbeatStrategy.setIncreaseStep(0);
        heartbeatStrategy.setDecreaseStep(0);
        heartbeatStrategy.setMaxInterval(0);
    }

    /**
     * 到 connectionInfo 的新连接，事件交给本类
     */
    protected TcpConnection newConnection(CoreConnectionInfo connectionInfo) {
        final TcpConnection c = new TcpConnection(THREAD_COUNTER, connectionInfo, callDispatcher.getConnectionOptions(), callDispatcher, this);
        c.listeners.add(this);
        return c;
    }

    public int getId() {
        return callDispatcher.getId();
    }

    public ICoreConnection getCoreConnection() {
        return connection;
    }

    public CoreConnectionInfo getCoreConnectionInfo() {
        return connection.connectionInfo;
    }

    public int getCurrentState() {
        return connection.getCurrentState();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void connect(boolean proactive) {
        connection.connect(proactive);
    }

    public void disconnect(boolean proactive) {
        connection.disconnect(proactive, null);
    }

    public RealLinkCall newCall(Request request, boolean internal) {
        return new RealLinkCall(this, request, internal);
    }

    public boolean isLongConnection() {
        return longConnection;
    }

    public void setLongConnection(boolean longConnection) {
        this.longConnection = longConnection;
    }

    public void startHeartbeatEngine() {
        heartbeatStrategy.startHeartbeatEngine();
    }

    public void stopHeartbeatEngine() {
        heartbeatStrategy.stopHeartbeatEngine();
    }

    public void heartbeat() {
        heartbeatStrategy.heartbeat();
    }

    @Override
    public void onChannelDead(CoreException e) {
        connection.disconnect(false, e);
    }

    @Override
    public void onHeartbeatDead(CoreException e) {
        connection.disconnect(false, e);
    }
}
