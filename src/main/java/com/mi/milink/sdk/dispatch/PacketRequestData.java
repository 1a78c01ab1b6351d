package com.mi.milink.sdk.dispatch;

import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.sdk.aidl.PacketData;

import java.nio.charset.StandardCharsets;

/**
 * 业务包的请求数据：包头是命令字（UTF-8），包体是数据
 */
public class PacketRequestData implements IRequestData {

    public final PacketData packetData;

    public PacketRequestData(PacketData packetData) {
        this.packetData = packetData;
    }

    @Override
    public byte[] getHeader() {
        return packetData.getCommand().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getBody() {
        return packetData.getData();
    }
}
