package com.mi.milink.sdk.data;

import com.google.protobuf.ByteString;
import com.mi.milink.core.Request;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.dispatch.PacketRequestData;
import com.mi.milink.sdk.proto.SystemPacketProto;

/**
 * MiLink系统请求
 */
public class RequestBuilder {
    public static final String CMD_HEARTBEAT = "milink.heartbeat";
    public static final String CMD_HANDSHAKE = "milink.handshake";
    public static final String CMD_FASTLOGIN = "milink.fastlogin";
    public static final String CMD_CHANNEL_LOGIN = "milink.channel";
    public static final String CMD_LOGOFF = "milink.logoff";

    public static Request createRealNameFastLogin(byte[] loginKey, boolean isAccountLogin, int clientId) {
        final SystemPacketProto.MnsCmdFastloginReq.Builder req = SystemPacketProto.MnsCmdFastloginReq.newBuilder()
                .setIsAccountLogin(isAccountLogin);
        if (loginKey != null) {
            req.setLoginKey(ByteString.copyFrom(loginKey));
        }
        return create(new PacketData(CMD_FASTLOGIN, req.build().toByteArray(), 0, false));
    }

    public static Request createRealNameLogoff(int clientId) {
        return create(new PacketData(CMD_LOGOFF, new byte[0], 0, false));
    }

    public static Request createChannelFastLogin(String channelToken, String deviceInfo) {
        return create(new PacketData(CMD_CHANNEL_LOGIN, SystemPacketProto.MnsCmdChannelReq.newBuilder()
                .setChannelToken(channelToken).setDeviceInfo(deviceInfo).build().toByteArray(), 0, false));
    }

    public static Request createHandshake() {
        return create(new PacketData(CMD_HANDSHAKE, new byte[0], 0, false));
    }

    public static Request create(PacketData packetData) {
        return new Request.Builder().setRequestData(new PacketRequestData(packetData)).build();
    }
}
