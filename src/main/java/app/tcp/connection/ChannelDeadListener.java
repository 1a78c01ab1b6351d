package app.tcp.connection;

import com.mi.milink.core.exception.CoreException;

public interface ChannelDeadListener {

    void onChannelDead(CoreException e);
}
