package com.mi.milink.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.mi.milink.sdk.aidl.PacketData;

/**
 * MiLinkIpcService的Binder接口(手写，本地绑定：asInterface取绑定返回的Stub本身)
 */
public interface IMiLinkServer extends IInterface {
    PacketData sendSync(PacketData packetData) throws RemoteException;

    void sendAsync(PacketData packetData, AsyncCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IMiLinkServer {
        public static final String DESCRIPTOR = "com.mi.milink.sdk.IMiLinkServer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiLinkServer asInterface(IBinder binder) {
            return binder == null ? null : (IMiLinkServer) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
