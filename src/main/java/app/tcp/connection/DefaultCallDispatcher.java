package app.tcp.connection;

import com.mi.milink.core.connection.CoreConnectionOptions;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.dispatch.CallDispatcher;

/**
 * TcpConnection 未给分发器时用的分发器：MiLink 的 CallDispatcher，按连接选项，不带 QoS
 */
public class DefaultCallDispatcher extends CallDispatcher {

    public DefaultCallDispatcher(CoreConnectionOptions options) {
        super(new MiLinkOptions(options.id)
                .setReaderProtocol(options.readerProtocol)
                .setMaxReadDataMB(options.maxReadDataMB)
                .setMaxWriteDataMB(options.maxWriteDataMB)
                .setConnectTimeout(options.connectTimeout)
                .setResendWhenNetChangedEnable(options.resendWhenNetChangedEnable));
    }
}
