package com.mi.milink.core.exception;

public class ConnectionClosedByManualException extends ConnectionClosedException {

    public ConnectionClosedByManualException(int code, String message) {
        super(code, message);
    }
}
