package com.mi.milink.core.connection;

import com.mi.milink.core.exception.CoreException;

/**
 * 一个连接上调用的事件；onReadCall* 是没有调用在等的包（推送）
 */
public interface OnCallEventListener {

    default void onCallSend(RealLinkCall call) {
    }

    default void onWriteCallSuccess(RealLinkCall call) {
    }

    default void onResponseSuccess(String seqId, byte[] header, byte[] body) {
    }

    default void onResponseFail(String seqId, CoreException e) {
    }

    default void onReadCallSuccess(String seqId, byte[] header, byte[] body) {
    }

    default void onReadCallFail(String seqId, CoreException e) {
    }
}
