package com.mi.milink.sdk.data;

import com.mi.milink.core.connection.ICoreReaderProtocol;

/**
 * 一个 MiLink 客户端的设置
 */
public class MiLinkOptions {

    private final int id;
    private ICoreReaderProtocol readerProtocol = ICoreReaderProtocol.LENGTH_PREFIXED;
    private int maxReadDataMB = 4;
    private int maxWriteDataMB = 4;
    private int connectTimeout = 15 * 1000;
    private boolean resendWhenNetChangedEnable;
    private boolean qosEnable;
    private String domain;
    private MiLinkIpConfig ipConfig;
    private int linkMode;
    private boolean backgroundActivityEnable;

    public MiLinkOptions(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public ICoreReaderProtocol getReaderProtocol() {
        return readerProtocol;
    }

    public MiLinkOptions setReaderProtocol(ICoreReaderProtocol readerProtocol) {
        this.readerProtocol = readerProtocol;
        return this;
    }

    public int getMaxReadDataMB() {
        return maxReadDataMB;
    }

    public MiLinkOptions setMaxReadDataMB(int maxReadDataMB) {
        this.maxReadDataMB = maxReadDataMB;
        return this;
    }

    public int getMaxWriteDataMB() {
        return maxWriteDataMB;
    }

    public MiLinkOptions setMaxWriteDataMB(int maxWriteDataMB) {
        this.maxWriteDataMB = maxWriteDataMB;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public MiLinkOptions setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public boolean isResendWhenNetChangedEnable() {
        return resendWhenNetChangedEnable;
    }

    public MiLinkOptions setResendWhenNetChangedEnable(boolean enable) {
        this.resendWhenNetChangedEnable = enable;
        return this;
    }

    public boolean isQoSEnable() {
        return qosEnable;
    }

    public MiLinkOptions setQoSEnable(boolean enable) {
        this.qosEnable = enable;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public MiLinkOptions setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * 服务器设置：域名、端口与默认服务器
     */
    public MiLinkIpConfig getIpConfig() {
        return ipConfig;
    }

    public MiLinkOptions setIpConfig(MiLinkIpConfig ipConfig) {
        this.ipConfig = ipConfig;
        return this;
    }

    /**
     * 0 长连接，其他为短连接(账号登录后保持长连接)
     */
    public int getLinkMode() {
        return linkMode;
    }

    public MiLinkOptions setLinkMode(int linkMode) {
        this.linkMode = linkMode;
        return this;
    }

    public boolean isBackgroundActivityEnable() {
        return backgroundActivityEnable;
    }

    public MiLinkOptions setBackgroundActivityEnable(boolean enable) {
        this.backgroundActivityEnable = enable;
        return this;
    }
}
