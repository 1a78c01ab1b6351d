package com.mi.milink.core.exception;

public class CanceledException extends CoreException {

    public CanceledException(int code, String message) {
        super(code, message);
    }
}
