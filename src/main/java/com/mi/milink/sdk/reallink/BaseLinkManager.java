package com.mi.milink.sdk.reallink;

import com.mi.milink.core.Interceptor;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.dispatch.RealLinkClient;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseLinkManager {
    /**
     * 所属客户端，由MiLinkClient创建管理器时设置
     */
    public volatile MiLinkClient client;
    public final MiLinkOptions options;
    public final List<Interceptor> interceptors;
    public final List<LinkEventListener.Factory> eventListenerFactories;
    public final ClientCallback callback;
    /**
     * 最近一次通知的连接事件，避免重复通知
     */
    public final AtomicInteger notifyState = new AtomicInteger(0);
    /**
     * 账号登录时保持长连接
     */
    public final AtomicBoolean longConnectionFlag = new AtomicBoolean(false);
    public final AtomicInteger lastLoginStatus = new AtomicInteger(LoginStatus.UNLOGIN.getStatus());

    public BaseLinkManager(MiLinkOptions options, List<Interceptor> interceptors, List<LinkEventListener.Factory> eventListenerFactories, ClientCallback callback) {
        this.options = options;
        this.interceptors = interceptors;
        this.eventListenerFactories = eventListenerFactories;
        this.callback = callback;
    }

    public boolean isShortConnection() {
        return client.getLinkMode() != 0 && !longConnectionFlag.get();
    }

    public void notifyLoginStatus(RealLinkClient source, LoginStatus status) {
        lastLoginStatus.getAndSet(status.getStatus());
        callback.onLoginStatus(status);
    }
}
