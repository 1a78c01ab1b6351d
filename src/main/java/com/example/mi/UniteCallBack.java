package com.example.mi;

public interface UniteCallBack {
    void callResult(UnitAdResult result);
}
