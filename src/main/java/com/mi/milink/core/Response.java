package com.mi.milink.core;

/**
 * 一个回包：序列号、包头、包体；fromServer 为 false 时是无需回包的调用写出后的结果
 */
public class Response {

    public final String seqId;
    public final byte[] header;
    public final byte[] body;
    public final boolean fromServer;

    public Response(String seqId, byte[] header, byte[] body, boolean fromServer) {
        this.seqId = seqId;
        this.header = header;
        this.body = body;
        this.fromServer = fromServer;
    }
}
