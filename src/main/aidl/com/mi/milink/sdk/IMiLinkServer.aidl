package com.mi.milink.sdk;

import com.mi.milink.sdk.AsyncCallback;
import com.mi.milink.sdk.aidl.PacketData;

/**
 * MiLinkIpcService的Binder接口(进程外使用)
 */
interface IMiLinkServer {
    PacketData sendSync(in PacketData packetData);

    void sendAsync(in PacketData packetData, AsyncCallback callback);
}
