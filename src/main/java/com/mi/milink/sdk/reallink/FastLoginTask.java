package com.mi.milink.sdk.reallink;

import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.dispatch.RealLinkClient;

/**
 * 在链路上登录(账号或通道)，结束后唤醒等待者并通知连接与登录状态
 */
public class FastLoginTask implements Runnable {
    public final RealLinkManager manager;
    public final RealLinkClient client;

    public FastLoginTask(RealLinkManager manager, RealLinkClient client) {
        this.manager = manager;
        this.client = client;
    }

    @Override
    public void run() {
        final int flag = RealLinkManager.fastLoginSync(manager, client);
        if (flag == 1) {
            synchronized (manager) {
                manager.notifyAll();
            }
            manager.notifyConnectStatus(client, manager.loginMode);
        } else if (flag == 2) {
            manager.restart();
        }
        final LoginStatus status = manager.pendingLoginStatus;
        if (status != null) {
            manager.notifyLoginStatus(client, status);
            synchronized (manager) {
                manager.pendingLoginStatus = null;
            }
        }
    }
}
