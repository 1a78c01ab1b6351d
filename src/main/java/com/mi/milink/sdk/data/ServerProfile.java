package com.mi.milink.sdk.data;

import java.util.Objects;

public class ServerProfile {
    private final String serverIp;
    private final int serverPort;

    public ServerProfile(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerProfile && Objects.equals(serverIp, ((ServerProfile) o).serverIp)
                && serverPort == ((ServerProfile) o).serverPort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverIp, serverPort);
    }

    @Override
    public String toString() {
        return serverIp + ":" + serverPort;
    }
}
