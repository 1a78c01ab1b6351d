package com.mi.milink.core.exception;

import java.io.IOException;

/**
 * MiLink 异常的基类，带错误码
 */
public class CoreException extends IOException {

    private final int code;

    public CoreException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
