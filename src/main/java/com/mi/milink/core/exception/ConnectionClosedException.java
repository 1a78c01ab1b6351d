package com.mi.milink.core.exception;

public class ConnectionClosedException extends CoreException {

    public ConnectionClosedException(int code, String message) {
        super(code, message);
    }
}
