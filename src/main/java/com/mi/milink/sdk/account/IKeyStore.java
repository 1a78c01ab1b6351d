package com.mi.milink.sdk.account;

import java.io.IOException;

/**
 * 登录请求的凭据来源：把自己的凭据填入登录请求包体
 */
public interface IKeyStore {
    byte[] fill(byte[] body) throws IOException;
}
