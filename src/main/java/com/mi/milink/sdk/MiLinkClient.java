package com.mi.milink.sdk;

import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.data.RequestBuilder;
import com.mi.milink.sdk.dispatch.MiLinkDataHelper;
import com.mi.milink.sdk.dispatch.MiLinkDispatcher;
import com.mi.milink.sdk.dispatch.PacketParser;
import com.mi.milink.sdk.dispatch.RealLinkClient;
import com.mi.milink.sdk.exception.ConnectException;
import com.mi.milink.sdk.exception.ResponseException;
import com.mi.milink.sdk.reallink.ClientCallback;
import com.mi.milink.sdk.reallink.RealLinkManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 一个MiLink客户端：设置、执行器、登录凭据与链路管理器(manager)
 */
public class MiLinkClient {
    public final MiLinkOptions options;
    public final RealLinkManager manager;
    private final MiLinkDispatcher dispatcher = new MiLinkDispatcher();
    private final MiLinkDataHelper dataHelper;

    public MiLinkClient(MiLinkOptions options, Callback callback) {
        this.options = options;
        this.dataHelper = new MiLinkDataHelper(this);
        this.manager = new RealLinkManager(options, new ArrayList<>(), new ArrayList<>(), callback);
        manager.client = this;
    }

    public int getId() {
        return options.getId();
    }

    public int getLinkMode() {
        return options.getLinkMode();
    }

    public boolean isBackgroundActivityEnable() {
        return options.isBackgroundActivityEnable();
    }

    public MiLinkDispatcher getDispatcher() {
        return dispatcher;
    }

    public MiLinkDataHelper getMiLinkDataHelper() {
        return dataHelper;
    }

    /**
     * 在当前链路上发送业务包，needLogin时先等待登录
     */
    public Call newCall(final PacketData packetData, final boolean needLogin) {
        return new Call() {
            @Override
            public PacketData execute() throws IOException {
                manager.tryWaitingAutoLogin(needLogin, 15 * 1000);
                final RealLinkClient current = manager.currentClient;
                if (current == null) {
                    throw new ConnectException(-1010, "not connected.");
                }
                return PacketParser.parse(current.newCall(RequestBuilder.create(packetData), false).execute());
            }

            @Override
            public void enqueue(final com.mi.milink.sdk.Callback callback) {
                dispatcher.getInternalExecutorService().execute(() -> {
                    try {
                        callback.onResponse(this, execute());
                    } catch (IOException e) {
                        callback.onFailure(this, new ResponseException(e instanceof CoreException ? ((CoreException) e).getCode() : -1, e.toString()));
                    }
                });
            }
        };
    }

    public interface Callback extends ClientCallback {
        void onConnecting();

        void onConnectStatus(RealLinkClient client, int status);

        void onConnectFail(CoreException exception);

        void onDisconnecting(boolean active, boolean willReConnect, CoreException exception);

        void onDisconnected(boolean active, boolean willReConnect, NetState netState, IOException exception);
    }
}
