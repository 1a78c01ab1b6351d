package com.mi.milink.core.bean;

/**
 * 服务器地址
 */
public class CoreConnectionInfo {

    private final String ip;
    private final int port;

    public CoreConnectionInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
