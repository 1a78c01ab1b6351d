package com.mi.milink.core;

public interface LinkCall {

    void cancel();
}
