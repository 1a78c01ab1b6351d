package com.mi.milink.sdk.callback;

/**
 * 需要登录但没有登录凭据时回调，由应用调用login
 */
public interface OnAutoLoginListener {
    void onAutoLogin();
}
