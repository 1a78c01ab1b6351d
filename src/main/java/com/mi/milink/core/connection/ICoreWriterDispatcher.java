package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

/**
 * CoreSender 的结果
 */
public interface ICoreWriterDispatcher {

    void writeComplete(BaseCoreConnection connection, RealLinkCall call);

    void writeFail(BaseCoreConnection connection, RealLinkCall call, Throwable throwable);

    void writeChannelDead(BaseCoreConnection connection, CoreException exception);
}
