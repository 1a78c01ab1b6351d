package com.mi.milink.sdk.exception;

import com.mi.milink.core.exception.CoreException;

/**
 * 需要登录的命令等待登录失败
 */
public class ConnectException extends CoreException {
    public ConnectException(int code, String message) {
        super(code, message);
    }
}
