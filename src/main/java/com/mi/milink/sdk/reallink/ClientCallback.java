package com.mi.milink.sdk.reallink;

import com.mi.milink.sdk.data.LoginStatus;

/**
 * 链路管理器通知客户端的回调
 */
public interface ClientCallback {
    void onLoginStatus(LoginStatus status);
}
