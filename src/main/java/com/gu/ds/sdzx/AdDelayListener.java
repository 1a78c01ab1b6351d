package com.gu.ds.sdzx;

public interface AdDelayListener {
    // Holds the next loop ad back by loopDelay ms.
    void setLoopDelay(long loopDelay);
}
