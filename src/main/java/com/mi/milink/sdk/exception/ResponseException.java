package com.mi.milink.sdk.exception;

import com.mi.milink.core.exception.CoreException;

/**
 * 业务请求失败
 */
public class ResponseException extends CoreException {
    public ResponseException(int code, String message) {
        super(code, message);
    }
}
