package com.mi.milink.core;

/**
 * 一条 MiLink 链路的客户端
 */
public interface ICoreLinkClient {
}
