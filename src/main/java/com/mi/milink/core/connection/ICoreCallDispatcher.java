package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把调用分发到连接上，把回包交给调用
 */
public interface ICoreCallDispatcher {

    void startListen(BaseCoreConnection connection, InputStream is, OutputStream os);

    void stopListen(BaseCoreConnection connection, boolean manual, CoreException exception);

    void send(ICoreConnection connection, RealLinkCall call);

    void finish(ICoreConnection connection, RealLinkCall call);

    void setOnCallEventListener(ICoreConnection connection, OnCallEventListener listener);

    void notifyCallSend(ICoreConnection connection, RealLinkCall call);

    void notifyWriteCallSuccess(ICoreConnection connection, RealLinkCall call);

    void notifyResponseSuccess(ICoreConnection connection, String seqId, byte[] header, byte[] body);

    void notifyResponseFail(ICoreConnection connection, String seqId, CoreException e);

    void notifyReadCallSuccess(ICoreConnection connection, String seqId, byte[] header, byte[] body);

    void notifyReadCallFail(ICoreConnection connection, String seqId, CoreException e);
}
