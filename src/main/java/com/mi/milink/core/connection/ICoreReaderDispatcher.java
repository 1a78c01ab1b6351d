package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

/**
 * CoreReceiver 的结果
 */
public interface ICoreReaderDispatcher {

    void readComplete(BaseCoreConnection connection, String seqId, byte[] header, byte[] body, long readBytes, long duration);

    void readFail(BaseCoreConnection connection, String seqId, Exception exception, long readBytes, long duration);

    void readChannelDead(BaseCoreConnection connection, CoreException exception);
}
