package com.mi.milink.sdk.account;

/**
 * 通道(匿名)登录的会话：wid、B2票据与当前使用的公钥
 */
public class ChannelSession {
    public final int clientId;
    public volatile String wid;
    public volatile String keyId;
    public volatile String publicKey;
    public volatile byte[] b2;
    public volatile byte[] gtkeyB2;

    public ChannelSession(int clientId) {
        this.clientId = clientId;
    }

    public synchronized void saveB2(byte[] b2, byte[] gtkeyB2) {
        this.b2 = b2;
        this.gtkeyB2 = gtkeyB2;
    }
}
