package com.mi.milink.sdk;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

/**
 * IMiLinkServer.sendAsync的回调
 */
interface AsyncCallback {
    void onFailure(in ResponseException exception);

    void onResponse(in PacketData packetData);
}
