package com.mi.milink.sdk.account;

/**
 * 实名账号的登录凭据与B2票据
 */
public class TokenStore {
    public volatile String userId;
    public volatile String token;
    public volatile String security;
    public volatile byte[] b2;
    public volatile byte[] gtkeyB2;

    public synchronized void saveB2(byte[] b2, byte[] gtkeyB2) {
        this.b2 = b2;
        this.gtkeyB2 = gtkeyB2;
    }

    public synchronized void clearB2() {
        saveB2(null, null);
    }

    public synchronized void clear() {
        clearB2();
        userId = null;
        token = null;
        security = null;
    }
}
