package com.mi.milink.core.heartbeat;

import com.mi.milink.core.exception.CoreException;

public interface OnHeartbeatDeadListener {

    void onHeartbeatDead(CoreException e);
}
