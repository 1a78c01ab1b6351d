package com.mi.milink.core.connection;

import android.os.Handler;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.exception.CallTimeoutException;
import com.mi.milink.core.exception.CanceledException;
import com.mi.milink.core.exception.ConnectionClosedException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 链路上的一次调用：发到客户端当前的连接，按序列号等回包，超时或出错时失败
 */
public class RealLinkCall implements LinkCall {

    public final CoreLinkClient client;
    private final Request request;
    private final boolean internal;
    private final String seqId;
    private final String uuid = UUID.randomUUID().toString();
    private final AtomicBoolean executed = new AtomicBoolean(false);
    private final CountDownLatch done = new CountDownLatch(1);
    private final Handler handler = new Handler(CoreUtils.getMiLinkLooper());
    private final Runnable timeoutTask = () -> failed(new CallTimeoutException(-1012, "call timeout."));
    private volatile boolean finished;
    private volatile boolean canceled;
    private volatile Response response;
    private volatile CoreException exception;
    private volatile LinkCallback callback;

    public RealLinkCall(CoreLinkClient client, Request request, boolean internal) {
        this.client = client;
        this.request = request;
        this.internal = internal;
        this.seqId = String.valueOf(client.requestIdCounter.incrementAndGet());
    }

    public Response execute() throws CoreException {
        start(null);
        try {
            if (!done.await(getTimeout(), TimeUnit.MILLISECONDS)) {
                timeoutTask.run();
            }
        } catch (InterruptedException e) {
            cancel();
        }
        if (exception != null) {
            throw exception;
        }
        return response;
    }

    public void enqueue(LinkCallback callback) {
        start(callback);
    }

    private void start(LinkCallback callback) {
        if (executed.getAndSet(true)) {
            throw new IllegalStateException("already executed.");
        }
        this.callback = callback;
        final ICoreConnection connection = client.getCoreConnection();
        if (!connection.isConnected()) {
            failed(new ConnectionClosedException(-1010, "connection closed."));
            return;
        }
        handler.postDelayed(timeoutTask, getTimeout());
        connection.getCallDispatcher().send(connection, this);
    }

    @Override
    public void cancel() {
        canceled = true;
        complete(null, new CanceledException(-1014, "call canceled."));
    }

    public void receiveData(Response response, long readBytes, long duration) {
        MiLinkLog.get(client.getId()).d("CoreLinkCall", "receive seqId:" + seqId + ",bytes:" + readBytes + ",duration:" + duration);
        complete(response, null);
    }

    public void receiveDataFail(CoreException e) {
        complete(null, e);
    }

    public void sendDataSuccess() {
        if (!isNeedResponse()) {
            complete(new Response(seqId, null, null, false), null);
        }
    }

    public void sendDataFail(CoreException e) {
        complete(null, e);
    }

    public void failed(CoreException e) {
        complete(null, e);
    }

    private void complete(Response response, CoreException e) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            this.response = response;
            this.exception = e;
        }
        handler.removeCallbacks(timeoutTask);
        final ICoreConnection connection = client.getCoreConnection();
        connection.getCallDispatcher().finish(connection, this);
        done.countDown();
        final LinkCallback cb = callback;
        if (cb != null) {
            if (e == null) {
                cb.onResponse(this, response);
            } else {
                cb.onFailure(this, e);
            }
        }
    }

    public boolean isExecuted() {
        return executed.get();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isNeedResponse() {
        return request.isNeedResponse();
    }

    public String getSeqId() {
        return seqId;
    }

    public Request request() {
        return request;
    }

    public String uuid() {
        return uuid;
    }

    public int getTimeout() {
        return request.getTimeout();
    }

    @Override
    public String toString() {
        return "RealLinkCall{seqId=" + seqId + ", uuid=" + uuid + "}";
    }
}
