package com.mi.milink.core;

import com.mi.milink.core.connection.IRequestData;

public class Request {

    private final IRequestData requestData;
    private final boolean needResponse;
    private final int timeout;

    private Request(Builder builder) {
        this.requestData = builder.requestData;
        this.needResponse = builder.needResponse;
        this.timeout = builder.timeout;
    }

    public IRequestData getRequestData() {
        return requestData;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public int getTimeout() {
        return timeout;
    }

    public static class Builder {

        private IRequestData requestData;
        private boolean needResponse = true;
        private int timeout = 15 * 1000;

        public Builder setRequestData(IRequestData requestData) {
            this.requestData = requestData;
            return this;
        }

        public Builder setNeedResponse(boolean needResponse) {
            this.needResponse = needResponse;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
