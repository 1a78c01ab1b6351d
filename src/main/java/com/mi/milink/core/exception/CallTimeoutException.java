package com.mi.milink.core.exception;

public class CallTimeoutException extends CoreException {

    public CallTimeoutException(int code, String message) {
        super(code, message);
    }
}
