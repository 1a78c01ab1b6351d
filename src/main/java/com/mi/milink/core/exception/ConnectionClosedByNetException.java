package com.mi.milink.core.exception;

public class ConnectionClosedByNetException extends CoreException {

    public ConnectionClosedByNetException(int code, String message) {
        super(code, message);
    }
}
