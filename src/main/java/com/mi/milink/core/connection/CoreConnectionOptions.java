package com.mi.milink.core.connection;

public class CoreConnectionOptions {

    public int id;
    public ICoreReaderProtocol readerProtocol = ICoreReaderProtocol.LENGTH_PREFIXED;
    public int writePackageBytes = 2048;
    public int readPackageBytes = 2048;
    public int maxReadDataMB = 4;
    public int maxWriteDataMB = 4;
    public int connectTimeout = 15 * 1000;
    public boolean resendWhenNetChangedEnable;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static class Builder {

        private final CoreConnectionOptions options = new CoreConnectionOptions();

        public Builder(int id) {
            options.id = id;
        }

        public Builder setReaderProtocol(ICoreReaderProtocol readerProtocol) {
            options.readerProtocol = readerProtocol;
            return this;
        }

        public Builder setWritePackageBytes(int writePackageBytes) {
            options.writePackageBytes = writePackageBytes;
            return this;
        }

        public Builder setReadPackageBytes(int readPackageBytes) {
            options.readPackageBytes = readPackageBytes;
            return this;
        }

        public Builder setMaxReadDataMB(int maxReadDataMB) {
            options.maxReadDataMB = maxReadDataMB;
            return this;
        }

        public Builder setMaxWriteDataMB(int maxWriteDataMB) {
            options.maxWriteDataMB = maxWriteDataMB;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            options.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setResendWhenNetChangedEnable(boolean enable) {
            options.resendWhenNetChangedEnable = enable;
            return this;
        }

        public CoreConnectionOptions build() {
            return options;
        }
    }
}
