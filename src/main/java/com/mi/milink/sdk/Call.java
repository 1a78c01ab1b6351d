package com.mi.milink.sdk;

import com.mi.milink.sdk.aidl.PacketData;

import java.io.IOException;

/**
 * 一次业务请求
 */
public interface Call {
    PacketData execute() throws IOException;

    void enqueue(Callback callback);
}
