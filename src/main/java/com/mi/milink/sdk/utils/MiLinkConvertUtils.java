package com.mi.milink.sdk.utils;

public class MiLinkConvertUtils {
    public static String int2IPv4(int ip) {
        return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
