package com.mi.milink.sdk.account;

import com.google.protobuf.ByteString;
import com.mi.milink.sdk.proto.SystemPacketProto;

import java.io.IOException;

/**
 * 实名登录(账号登录)的凭据
 */
public class RealNameKeyStore implements IKeyStore {
    public final TokenStore tokenStore = new TokenStore();

    public void setUserId(String userId) {
        tokenStore.userId = userId;
    }

    public void setToken(String token) {
        tokenStore.token = token;
    }

    public void setSecurity(String security) {
        tokenStore.security = security;
    }

    @Override
    public byte[] fill(byte[] body) throws IOException {
        final SystemPacketProto.MnsCmdFastloginReq.Builder req = SystemPacketProto.MnsCmdFastloginReq.parseFrom(body).toBuilder()
                .setUserId(tokenStore.userId).setToken(tokenStore.token).setSecurity(tokenStore.security);
        final byte[] b2 = tokenStore.b2;
        if (b2 != null) {
            req.setB2(ByteString.copyFrom(b2));
        }
        return req.build().toByteArray();
    }
}
