package com.mi.milink.core;

/**
 * 链路客户端的拦截器
 */
public interface Interceptor {
}
