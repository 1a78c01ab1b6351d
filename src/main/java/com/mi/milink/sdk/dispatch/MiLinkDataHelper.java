package com.mi.milink.sdk.dispatch;

import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.account.IKeyStore;
import com.mi.milink.sdk.account.MiLinkKeyStore;
import com.mi.milink.sdk.account.RealNameKeyStore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 客户端的登录数据：实名与通道的凭据，当前请求类型(1 实名，2 通道)
 */
public class MiLinkDataHelper {
    public final MiLinkClient client;
    public final AtomicInteger requestType = new AtomicInteger(2);
    private final RealNameKeyStore realNameKeyStore = new RealNameKeyStore();
    private final MiLinkKeyStore channelKeyStore;

    public MiLinkDataHelper(MiLinkClient client) {
        this.client = client;
        this.channelKeyStore = new MiLinkKeyStore(client.getId());
    }

    public IKeyStore realNameKeyStore() {
        return realNameKeyStore;
    }

    public IKeyStore channelKeyStore() {
        return channelKeyStore;
    }
}
