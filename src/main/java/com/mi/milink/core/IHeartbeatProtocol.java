package com.mi.milink.core;

import com.mi.milink.core.connection.IRequestData;

/**
 * 给出一次心跳要发送的数据
 */
public interface IHeartbeatProtocol {

    IRequestData getHeartbeatData(CoreLinkClient client);
}
