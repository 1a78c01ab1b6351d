package app.tcp.connection;

import com.mi.milink.core.connection.ICoreSocketFactory;

import java.net.Socket;

public class DefaultSocketFactory implements ICoreSocketFactory {

    public DefaultSocketFactory(TcpConnection connection) {
    }

    @Override
    public Socket createSocket() {
        return new Socket();
    }
}
