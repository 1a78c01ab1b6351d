package com.mi.milink.core.exception;

public class HeartbeatException extends CoreException {

    public HeartbeatException(int code, String message) {
        super(code, message);
    }
}
