package com.mi.milink.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

/**
 * IMiLinkServer.sendAsync的回调(手写的Binder接口，本地绑定)
 */
public interface AsyncCallback extends IInterface {
    void onFailure(ResponseException exception) throws RemoteException;

    void onResponse(PacketData packetData) throws RemoteException;

    abstract class Stub extends Binder implements AsyncCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
