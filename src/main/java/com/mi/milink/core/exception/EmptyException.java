package com.mi.milink.core.exception;

/**
 * 没有具体原因时使用的异常
 */
public class EmptyException extends CoreException {

    public EmptyException() {
        super(0, "");
    }
}
