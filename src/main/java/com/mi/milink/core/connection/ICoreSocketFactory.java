package com.mi.milink.core.connection;

import java.net.Socket;

public interface ICoreSocketFactory {

    Socket createSocket() throws Exception;
}
