package com.mi.milink.sdk.data;

public enum LoginStatus {
    UNLOGIN(0), LOGINING(1), LOGINED(2), REQ_FAILED(3), DATA_ERROR(4), KICKED_BY_SERVER(5),
    SERVICE_TOKEN_EXPIRED(6), SERVER_INTERNAL_ERROR(7), B2_TOKEN_EXPIRED(8), BIZ_TIMEOUT(9), UNKNOWN(-1);

    private final int status;

    LoginStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
