/*
 * Exposes an IMiLinkServer binder to other processes and forwards its synchronous and asynchronous
 * packet requests to the abstract sendSync and sendAsync methods that a subclass implements. Each
 * async client callback is registered in a RemoteCallbackList and counted per binder. Results
 * reach the caller through a broadcast over that list that only calls the entry whose binder
 * matches. The callback is unregistered once its last pending request has been answered, and the
 * lock on mRemoteCallbackList guards both the list and the counts map.
 */
package com.mi.milink.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.mi.milink.sdk.AsyncCallback;
import com.mi.milink.sdk.Call;
import com.mi.milink.sdk.Callback;
import com.mi.milink.sdk.IMiLinkServer;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程外使用，且只支持如下两个操作：<br>
 * 1、发送同步请求 <br>
 * 2、发送异步请求<br>
 * 不支持上下行推送
 */
@Deprecated
public abstract class MiLinkIpcService extends Service
{
    /**
     * Holds the client AsyncCallback proxies, one entry per binder, which is why repeat requests
     * need the separate count below; it is also the only lock used, so it guards mPendingCounts.
     */
    public final RemoteCallbackList<AsyncCallback> mRemoteCallbackList = new RemoteCallbackList<AsyncCallback>();

    // 每个回调尚未应答的异步请求数，最后一个应答后才注销
    public final Map<IBinder, Integer> mPendingCounts = new HashMap<IBinder, Integer>();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client binds to this same stub instance, so all processes share one callback list
        // and one counts map.
        return mMiLinkServer.asBinder();
    }

    public IMiLinkServer.Stub mMiLinkServer = new IMiLinkServer.Stub()
    {
        @Override
        public PacketData sendSync(PacketData packetData) throws RemoteException
        {
            try
            {
                // Any Throwable from the subclass, runtime errors included, is rethrown as
                // IllegalStateException carrying the original as cause and its text as message.
                return MiLinkIpcService.this.sendSync(packetData);
            }
            catch (Throwable e)
            {
                throw new IllegalStateException(String.valueOf(e), e);
            }
        }

        @Override
        public void sendAsync(PacketData packetData, final AsyncCallback callback) throws RemoteException
        {
            synchronized (mRemoteCallbackList)
            {
                // The count is raised before the request starts, so an answer arriving on another
                // thread cannot unregister the callback first. Example: two requests with one
                // callback give a count of 2, and the first answer lowers it to 1 while the
                // callback stays registered.
                Integer count = mPendingCounts.get(callback.asBinder());
                mPendingCounts.put(callback.asBinder(), count == null ? 1 : count + 1);
                mRemoteCallbackList.register(callback);
            }
            MiLinkIpcService.this.sendAsync(packetData, new Callback()
            {
                @Override
                public void onFailure(Call call, ResponseException exception)
                {
                    // Delivery must come before unregister; with a count of 1 the reverse order
                    // would remove the entry and the broadcast would find nothing to call.
                    callAsyncFailure(exception, callback);

                    unregister(callback);
                }

                @Override
                public void onResponse(Call call, PacketData response)
                {
                    callAsyncResponse(response, callback);

                    unregister(callback);
                }
            });
        }
    };

    private void unregister(AsyncCallback callback)
    {
        synchronized (mRemoteCallbackList)
        {
            // Remove-then-put lowers the count by one; at a count of 1, or with no entry, the
            // callback leaves the list instead.
            Integer count = mPendingCounts.remove(callback.asBinder());
            if (count != null && count > 1)
            {
                mPendingCounts.put(callback.asBinder(), count - 1);
            }
            else
            {
                mRemoteCallbackList.unregister(callback);
            }
        }
    }

    private void callAsyncFailure(ResponseException exception, AsyncCallback asyncCallback)
    {
        synchronized (mRemoteCallbackList)
        {
            // beginBroadcast snapshots the registered callbacks and must be paired with
            // finishBroadcast; holding the lock keeps two broadcasts from overlapping, which
            // RemoteCallbackList rejects.
            int N = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++)
            {
                AsyncCallback localRemoteCallback = mRemoteCallbackList.getBroadcastItem(i);
                if (localRemoteCallback != null)
                {
                    // Binder identity selects the single client that sent this request; every
                    // other registered client is skipped.
                    if (localRemoteCallback.asBinder() == asyncCallback.asBinder())
                    {
                        try
                        {
                            localRemoteCallback.onFailure(exception);
                        }
                        catch (RemoteException e)
                        {
                            // A failed remote call is only printed, and the loop goes on to
                            // finishBroadcast.
                            e.printStackTrace();
                        }
                    }
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void callAsyncResponse(PacketData packetData, AsyncCallback callback)
    {
        synchronized (mRemoteCallbackList)
        {
            int N = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++)
            {
                AsyncCallback localRemoteCallback = mRemoteCallbackList.getBroadcastItem(i);
                if (localRemoteCallback != null)
                {
                    // Same binder-identity match as the failure path, so only the requesting
                    // client receives the response.
                    if (localRemoteCallback.asBinder() == callback.asBinder())
                    {
                        try
                        {
                            localRemoteCallback.onResponse(packetData);
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Called on a binder thread for each sync request; whatever it returns goes straight back to
     * the calling process.
     */
    public abstract PacketData sendSync(PacketData packetData);

    /**
     * Every onFailure or onResponse call on the given callback lowers the pending count once, so
     * one call per request keeps the count matching the requests still open.
     */
    public abstract void sendAsync(PacketData packetData, Callback callback);

}
