package com.mi.milink.sdk.utils;

import com.mi.milink.sdk.data.PingResult;

import java.net.InetAddress;

public class MiLinkUtils {
    public static PingResult ping(String host, int timeoutMs) {
        final PingResult result = new PingResult();
        try {
            result.isReachable = InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (Exception ignored) {
        }
        return result;
    }
}
