package com.mi.milink.sdk.data;

public class PingResult {
    public boolean isReachable;
}
