package com.mi.milink.sdk.data;

/**
 * 服务器设置：域名与端口，以及竞速用的默认服务器(端口为0时用port)
 */
public class MiLinkIpConfig {
    private final String domain;
    private final int port;
    private final ServerProfile[] servers;

    public MiLinkIpConfig(String domain, int port, ServerProfile... servers) {
        this.domain = domain;
        this.port = port;
        this.servers = servers;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public ServerProfile[] getServers() {
        return servers;
    }
}
