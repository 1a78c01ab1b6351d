package com.mi.milink.core.connection;

/**
 * 一个请求要写出的包头与包体（序列号由调用给出）
 */
public interface IRequestData {

    byte[] getHeader();

    byte[] getBody();
}
