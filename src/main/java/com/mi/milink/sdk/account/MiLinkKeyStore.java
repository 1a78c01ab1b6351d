package com.mi.milink.sdk.account;

import com.mi.milink.sdk.data.PublicKey;
import com.mi.milink.sdk.data.PublicKeySet;
import com.mi.milink.sdk.proto.SystemPacketProto;
import com.mi.milink.sdk.store.MiLinkConfigStore;

import java.io.IOException;

/**
 * 通道登录的凭据：通道token与从服务端公钥列表中选出的公钥
 */
public class MiLinkKeyStore implements IKeyStore {
    public final ChannelSession session;
    public volatile String channelToken = "";

    public MiLinkKeyStore(int clientId) {
        this.session = new ChannelSession(clientId);
        refreshPublicKey();
    }

    public void refreshPublicKey() {
        final PublicKeySet keySet = MiLinkConfigStore.get(session.clientId).getParcelable("channel_public_key", PublicKeySet.CREATOR, null);
        final PublicKey key = keySet == null || keySet.keys.isEmpty() ? null : keySet.keys.get(0);
        synchronized (session) {
            session.keyId = key == null ? null : key.keyId;
            session.publicKey = key == null ? null : key.publicKey;
        }
    }

    @Override
    public byte[] fill(byte[] body) throws IOException {
        final String keyId = session.keyId;
        return SystemPacketProto.MnsCmdChannelReq.parseFrom(body).toBuilder()
                .setKeyId(keyId == null ? "" : keyId).build().toByteArray();
    }
}
