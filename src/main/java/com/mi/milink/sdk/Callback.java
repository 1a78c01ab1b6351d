package com.mi.milink.sdk;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

public interface Callback {
    void onFailure(Call call, ResponseException exception);

    void onResponse(Call call, PacketData response);
}
