package com.mi.milink.sdk.dispatch;

import android.os.Build;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.Interceptor;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.connection.OnCallEventListener;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.RequestBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MiLink链路客户端：连上后先握手，握手结果与连接事件交给HandshakeListener
 */
public class RealLinkClient extends CoreLinkClient {
    public volatile HandshakeListener handshakeListener;
    public final AtomicBoolean sendEnabled = new AtomicBoolean(false);
    public final MiLinkDataHelper linkContext;
    public volatile boolean selected;
    public final OnCallEventListener callEventListener = new OnCallEventListener() {
        @Override
        public void onReadCallFail(String seqId, CoreException e) {
            final HandshakeListener l = handshakeListener;
            if (l != null) {
                l.onCallReceiveFail(String.valueOf(getId()), e);
            }
        }
    };

    public RealLinkClient(Builder builder) {
        super(builder.connectionInfo, builder.callDispatcher, builder.requestIdCounter,
                client -> new PacketRequestData(new PacketData(RequestBuilder.CMD_HEARTBEAT, new byte[0], 0, false)),
                builder.client.isBackgroundActivityEnable());
        linkContext = builder.client.getMiLinkDataHelper();
        heartbeatStrategy.setInitInterval(builder.heartbeatInterval);
        callDispatcher.setOnCallEventListener(connection, callEventListener);
    }

    public MiLinkDispatcher dispatcher() {
        return linkContext.client.getDispatcher();
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + "#" + Build.MODEL + "#" + Build.VERSION.SDK_INT;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 之后的连接改连info
     */
    public void setReconnectInfo(CoreConnectionInfo info) {
        connection = newConnection(info);
    }

    public final void handshake() {
        PacketData packetData = null;
        try {
            packetData = PacketParser.parse(newCall(RequestBuilder.createHandshake(), true).execute());
        } catch (CoreException e) {
            MiLinkLog.get(getId()).w("RealLinkClient", "handshake failed:" + e);
        }
        final HandshakeListener l = handshakeListener;
        if (l != null) {
            l.onHandshakeFinish(getCoreConnectionInfo().getIp(), packetData);
        }
    }

    @Override
    public void onConnecting(boolean proactive) {
        final HandshakeListener l = handshakeListener;
        if (l != null) {
            l.onConnecting();
        }
    }

    @Override
    public void onConnected(boolean proactive, String localIp) {
        callDispatcher.setOnCallEventListener(connection, callEventListener); // 断开时已移除；重连或换连接后再注册
        final HandshakeListener l = handshakeListener;
        if (l != null) {
            l.onConnected(String.valueOf(getId()));
        }
        dispatcher().getInternalExecutorService().execute(this::handshake);
    }

    @Override
    public void onConnectFailed(boolean proactive, CoreException e) {
        final HandshakeListener l = handshakeListener;
        if (l != null) {
            l.onConnectFailed(proactive, false, e);
        }
    }

    @Override
    public void onDisconnecting(boolean proactive, CoreException e) {
        final HandshakeListener l = handshakeListener;
        if (l != null) {
            l.onDisconnecting(proactive, false, e);
        }
    }

    @Override
    public void onDisconnected(boolean proactive, CoreException e) {
        callDispatcher.setOnCallEventListener(connection, null);
        final HandshakeListener l = handshakeListener;
        if (l != null) {
            l.onDisconnected(proactive, false, e);
        }
    }

    public abstract static class HandshakeListener {
        public abstract void onHandshakeFinish(String serverIp, PacketData packetData);

        public abstract void onConnected(String clientId);

        public abstract void onConnecting();

        public abstract void onDisconnected(boolean active, boolean willReConnect, CoreException e);

        public abstract void onConnectFailed(boolean active, boolean willReConnect, CoreException e);

        public abstract void onDisconnecting(boolean active, boolean willReConnect, CoreException e);

        public abstract void onCallReceiveFail(String clientId, CoreException e);
    }

    public static class Builder {
        public final MiLinkClient client;
        public CoreConnectionInfo connectionInfo;
        public List<Interceptor> interceptors;
        public CallDispatcher callDispatcher;
        public AtomicInteger requestIdCounter;
        public NetState netState;
        public List<LinkEventListener.Factory> eventListenerFactories;
        public int connectTimeout;
        public int readTimeout;
        public int writeTimeout;
        public int heartbeatInterval;

        public Builder(MiLinkClient client) {
            this.client = client;
        }

        public Builder connectionInfo(CoreConnectionInfo connectionInfo) {
            this.connectionInfo = connectionInfo;
            return this;
        }

        public Builder interceptors(List<Interceptor> interceptors) {
            this.interceptors = interceptors;
            return this;
        }

        public Builder callDispatcher(CallDispatcher callDispatcher) {
            this.callDispatcher = callDispatcher;
            return this;
        }

        public Builder requestIdCounter(AtomicInteger requestIdCounter) {
            this.requestIdCounter = requestIdCounter;
            return this;
        }

        public Builder netState(NetState netState) {
            this.netState = netState;
            return this;
        }

        public Builder eventListenerFactories(List<LinkEventListener.Factory> eventListenerFactories) {
            this.eventListenerFactories = eventListenerFactories;
            return this;
        }
    }
}
