package com.mi.milink.core.bean;

public enum NetState {
    NONE, WIFI, MOBILE
}
