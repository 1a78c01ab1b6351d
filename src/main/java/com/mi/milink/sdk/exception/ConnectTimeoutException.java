package com.mi.milink.sdk.exception;

import com.mi.milink.core.exception.CoreException;

/**
 * 所有服务器都连接失败
 */
public class ConnectTimeoutException extends CoreException {
    public ConnectTimeoutException(int code, String message) {
        super(code, message);
    }
}
