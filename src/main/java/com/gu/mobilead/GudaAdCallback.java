package com.gu.mobilead;

public interface GudaAdCallback {
    void result(GudaAdResult result, String message);
}
