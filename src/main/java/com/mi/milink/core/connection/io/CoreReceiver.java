package com.mi.milink.core.connection.io;

import android.os.SystemClock;

import com.mi.milink.core.connection.BaseCoreConnection;
import com.mi.milink.core.connection.CoreConnectionOptions;
import com.mi.milink.core.connection.ICoreReaderDispatcher;
import com.mi.milink.core.utils.CoreUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用连接选项的 reader protocol 从连接上切出包，拆成序列号、包头、包体交给分发器
 */
public class CoreReceiver extends BaseLoopThread {

    private final BaseCoreConnection connection;
    private final DataInputStream in;
    private final CoreConnectionOptions options;
    private final ICoreReaderDispatcher dispatcher;

    public CoreReceiver(int index, BaseCoreConnection connection, InputStream is, CoreConnectionOptions options, ICoreReaderDispatcher dispatcher) {
        super("ml-receiver-" + index);
        this.connection = connection;
        this.in = new DataInputStream(new BufferedInputStream(is, options.readPackageBytes));
        this.options = options;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onLoop() throws Exception {
        final long start = SystemClock.elapsedRealtime();
        final byte[] packet = options.readerProtocol.readPacket(in, options.maxReadDataMB << 20); // failing, it ends the loop: onLoopFailed
        String seqId = null;
        final byte[] header;
        final byte[] body;
        try {
            final DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet));
            seqId = p.readUTF();
            final int n = p.readInt();
            if (n < 0 || n > p.available()) {
                throw new IOException("bad header length:" + n);
            }
            header = new byte[n];
            p.readFully(header);
            body = new byte[p.available()];
            p.readFully(body);
        } catch (IOException e) {
            dispatcher.readFail(connection, seqId, e, packet.length + 4, SystemClock.elapsedRealtime() - start);
            return;
        }
        dispatcher.readComplete(connection, seqId, header, body, packet.length + 4, SystemClock.elapsedRealtime() - start);
    }

    @Override
    public void onLoopFailed(Exception e) {
        stop();
        dispatcher.readChannelDead(connection, CoreUtils.safeException(-1001, e));
    }
}
