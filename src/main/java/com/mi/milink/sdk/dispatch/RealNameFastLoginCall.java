package com.mi.milink.sdk.dispatch;

import com.mi.milink.core.Request;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.sdk.account.IKeyStore;
import com.mi.milink.sdk.aidl.PacketData;

import java.io.IOException;

/**
 * 登录调用：发送前由凭据来源(实名或通道)填好登录请求
 */
public class RealNameFastLoginCall extends RealLinkCall {
    public RealNameFastLoginCall(RealLinkClient client, Request request, boolean internal, IKeyStore keyStore) throws IOException {
        super(client, fill(request, keyStore), internal);
    }

    private static Request fill(Request request, IKeyStore keyStore) throws IOException {
        final PacketData data = ((PacketRequestData) request.getRequestData()).packetData;
        return new Request.Builder().setNeedResponse(request.isNeedResponse()).setTimeout(request.getTimeout())
                .setRequestData(new PacketRequestData(new PacketData(data.getCommand(), keyStore.fill(data.getData()), 0, false)))
                .build();
    }
}
