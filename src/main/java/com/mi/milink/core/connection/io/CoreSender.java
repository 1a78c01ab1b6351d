package com.mi.milink.core.connection.io;

import com.mi.milink.core.connection.BaseCoreConnection;
import com.mi.milink.core.connection.CoreConnectionOptions;
import com.mi.milink.core.connection.ICoreWriterDispatcher;
import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.utils.CoreUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 把调用的请求数据按包格式（见 ICoreReaderProtocol）写到连接上
 */
public class CoreSender extends BaseLoopThread {

    private final BaseCoreConnection connection;
    private final DataOutputStream out;
    private final CoreConnectionOptions options;
    private final ICoreWriterDispatcher dispatcher;
    private final LinkedBlockingQueue<RealLinkCall> queue = new LinkedBlockingQueue<>();

    public CoreSender(int index, BaseCoreConnection connection, OutputStream os, CoreConnectionOptions options, ICoreWriterDispatcher dispatcher) {
        super("ml-sender-" + index);
        this.connection = connection;
        this.out = new DataOutputStream(new BufferedOutputStream(os, options.writePackageBytes));
        this.options = options;
        this.dispatcher = dispatcher;
    }

    public void send(RealLinkCall call) {
        queue.add(call);
    }

    @Override
    public void onLoop() throws Exception {
        final RealLinkCall call = queue.take();
        final byte[] packet;
        try {
            packet = pack(call.getSeqId(), call.request().getRequestData());
        } catch (Exception e) {
            dispatcher.writeFail(connection, call, e);
            return;
        }
        try {
            out.writeInt(packet.length);
            out.write(packet);
            out.flush();
        } catch (IOException e) {
            if (isRunning()) {
                dispatcher.writeFail(connection, call, e);
            }
            throw e; // ends the loop: onLoopFailed
        }
        dispatcher.writeComplete(connection, call);
    }

    private byte[] pack(String seqId, IRequestData data) throws IOException {
        final byte[] header = data.getHeader() == null ? new byte[0] : data.getHeader();
        final byte[] body = data.getBody() == null ? new byte[0] : data.getBody();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream packet = new DataOutputStream(bytes);
        packet.writeUTF(seqId == null ? "" : seqId);
        packet.writeInt(header.length);
        packet.write(header);
        packet.write(body);
        if (bytes.size() > options.maxWriteDataMB << 20) {
            throw new IOException("packet too large:" + bytes.size());
        }
        return bytes.toByteArray();
    }

    @Override
    public void onLoopFailed(Exception e) {
        stop();
        dispatcher.writeChannelDead(connection, CoreUtils.safeException(-1002, e));
    }
}
