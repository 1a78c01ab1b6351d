package com.mi.milink.core.connection;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 从输入流切出一个包。包的格式：int 长度 n，然后 n 字节：UTF 序列号、int 包头长度、包头、包体
 */
public interface ICoreReaderProtocol {

    ICoreReaderProtocol LENGTH_PREFIXED = (in, maxBytes) -> {
        final int n = in.readInt();
        if (n < 0 || n > maxBytes) {
            throw new IOException("bad packet length:" + n);
        }
        final byte[] packet = new byte[n];
        in.readFully(packet);
        return packet;
    };

    /**
     * @return 长度之后的 n 字节；流出错或结束时抛出 IOException
     */
    byte[] readPacket(DataInputStream in, int maxBytes) throws IOException;
}
