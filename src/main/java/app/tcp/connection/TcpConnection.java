/*
 * Manages one TCP socket connection and reports its progress through the base class's notify
 * methods. connect() cancels any earlier attempt under the object monitor, builds a
 * ConnectionThread and starts it. That thread, while holding lock, optionally sleeps, creates and
 * connects the socket, stores it and hands its streams to the call dispatcher, then reports
 * connected or failed and signals connectCondition. waitForConnect waits on that same lock and
 * condition. disconnect and connect share releaseResources, which cancels the thread, stops the
 * dispatcher if it is listening and closes the socket.
 */
package app.tcp.connection;

import android.os.SystemClock;

import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.core.connection.BaseCoreConnection;
import com.mi.milink.core.connection.CoreConnectionOptions;
import com.mi.milink.core.connection.ICoreCallDispatcher;
import com.mi.milink.core.connection.ICoreSocketFactory;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.exception.EmptyException;
import com.mi.milink.core.utils.CoreUtils;
import com.mi.milink.log.MiLinkLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TcpConnection extends BaseCoreConnection {

    /**
     * Shared counter that numbers thread names; getAndIncrement gives each thread a distinct
     * suffix, e.g. ml-cnn-thread-0, then ml-cnn-thread-1.
     */
    public final AtomicInteger threadCounter;

    /**
     * The current attempt; it is replaced by connect and cleared by releaseResources, and is
     * volatile so other threads see the change.
     */
    public volatile ConnectionThread connectionThread;
    /**
     * Set by the connection thread only after a successful connect, under the TcpConnection
     * monitor; closed and cleared by releaseResources.
     */
    public volatile Socket socket;

    public final CoreConnectionInfo connectionInfo;
    public ICoreSocketFactory socketFactory;
    /**
     * True while the dispatcher is not listening; startListening sets it false and
     * releaseResources sets it back after stopListen, so stopListen runs once per start.
     */
    public final AtomicBoolean notListening = new AtomicBoolean(true);

    public final ChannelDeadListener listener;

    public final BaseCoreCallDispatcher callDispatcher;

    /**
     * The connection thread holds this lock for its whole attempt, and signals connectCondition
     * before releasing it, whatever the outcome.
     */
    public final Lock lock = new ReentrantLock();
    public final Condition connectCondition = lock.newCondition();

    /**
     * Cleared by each connect and set by disconnect; isDisconnectedProactive needs both this flag
     * and state 4.
     */
    public volatile boolean proactiveDisconnect = false;

    public TcpConnection(
            AtomicInteger threadCounter,
            CoreConnectionInfo connectionInfo,
            CoreConnectionOptions connectionOptions,
            BaseCoreCallDispatcher baseCoreCallDispatcher,
            ChannelDeadListener listener
    ) {
        super(connectionOptions);
        this.threadCounter = threadCounter;
        this.connectionInfo = connectionInfo;
        this.listener = listener;

        // A null dispatcher falls back to DefaultCallDispatcher, so callDispatcher is non-null
        // after construction.
        if (baseCoreCallDispatcher != null) {
            this.callDispatcher = baseCoreCallDispatcher;
        } else {
            this.callDispatcher = new DefaultCallDispatcher(connectionOptions);
        }
    }

    @Override
    public void connect(boolean proactive) {
        // A zero delay makes the thread skip its sleep.
        connect(proactive, 0);
    }

    @Override
    public void connect(boolean proactive, int delayMillis) {
        final ConnectionThread connectThread;
        // Synchronizing makes the state check and the thread replacement atomic with respect to
        // disconnect and other connect calls.
        synchronized (this) {
            // state 1: connecting
            if (isConnected() || getCurrentState() == 1) {
                return;
            }
            this.proactiveDisconnect = false;
            // Any earlier thread is cancelled and any earlier socket closed before the new attempt
            // starts.
            releaseResources(false, new EmptyException());

            CoreConnectionInfo connectionInfo = this.connectionInfo;
            if (this.socketFactory == null) {
                this.socketFactory = new DefaultSocketFactory(this);
            }
            ICoreSocketFactory socketFactory = this.socketFactory;

            connectionThread = new ConnectionThread(connectionInfo, socketFactory, proactive, delayMillis);
            connectThread = this.connectionThread;
        }

        // Called before start, so the connecting notification always comes before the thread's
        // connected or failed notification.
        notifyConnecting(proactive);
        connectThread.start();
    }

    @Override
    public void disconnect(boolean proactive, CoreException coreException) {
        coreException = CoreUtils.safeProactiveException(proactive, coreException);
        notifyDisconnecting(proactive, coreException);
        synchronized (this) {
            // The flag is set together with the release under the monitor, so a running connect()
            // cannot interleave between the two.
            this.proactiveDisconnect = proactive;
            releaseResources(proactive, coreException);
        }
        notifyDisconnected(proactive, coreException);
    }

    @Override
    public ICoreCallDispatcher getCallDispatcher() {
        return this.callDispatcher;
    }

    @Override
    public boolean isConnected() {
        // state 2: connected
        return this.getCurrentState() == 2;
    }

    @Override
    public boolean isDisconnectedProactive() {
        // state 4: disconnected
        return proactiveDisconnect && this.getCurrentState() == 4;
    }

    @Override
    public void notifyChannelDead(CoreException coreException) {
        if (listener != null) {
            listener.onChannelDead(coreException);
        }
    }

    /**
     * Returns true at once if connected and false if not connecting. Otherwise it waits for the
     * lock with the full timeout, then awaits the condition for what remains. For example, with a
     * 5000 ms timeout and the lock acquired after 1200 ms, it awaits at most 3800 ms. An interrupt
     * is only logged, and the result is whatever isConnected reports at the end.
     */
    @Override
    public boolean waitForConnect(int timeoutMillis) {
        if (isConnected()) {
            return true;
        }

        // state 1: connecting
        if (getCurrentState() != 1) {
            return false;
        }

        boolean locked = false;
        try {
            long startTime = SystemClock.elapsedRealtime();
            if (lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
                locked = true;
                long remainTime = timeoutMillis - (SystemClock.elapsedRealtime() - startTime);
                if (!isConnected() && remainTime > 0) {
                    connectCondition.await(remainTime, TimeUnit.MILLISECONDS);
                }
            }
        } catch (InterruptedException e) {
            MiLinkLog.get(this.getId()).e("CoreTcpConnection", "wait connect error:%s", e.toString());
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
        return isConnected();
    }

    /**
     * 释放所有资源
     */
    public final void releaseResources(boolean proactive, CoreException exception) {

        // cancelled is set before interrupt(), so a thread woken from its delay sleep sees the
        // flag and stops without notifying.
        if (connectionThread != null) {
            synchronized (connectionThread) {
                connectionThread.cancelled = true;
            }
            connectionThread.interrupt();
            connectionThread = null;
        }

        if (callDispatcher != null && !notListening.get()) {
            callDispatcher.stopListen(this, proactive, exception);
            notListening.getAndSet(true);
        }

        // A close failure is only printed; the field is cleared either way.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
    }

    public class ConnectionThread extends Thread {

        public final CoreConnectionInfo connectionInfo;

        public final ICoreSocketFactory socketFactory;

        public final boolean proactive;

        public final int delayMillis;

        public volatile boolean cancelled = false;

        public ConnectionThread(CoreConnectionInfo connectionInfo,
                                ICoreSocketFactory socketFactory,
                                boolean proactive,
                                int delayMillis) {
            super("ml-cnn-thread-" + threadCounter.getAndIncrement());
            this.connectionInfo = connectionInfo;
            this.socketFactory = socketFactory;
            this.proactive = proactive;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            super.run();
            // Covers a thread that was cancelled before it began running.
            if (cancelled) {
                return;
            }

            // -1: no outcome, 0: failed, 1: connected
            int result = -1;
            Socket socket = null;
            Exception exception = null;
            String localIp = "";
            final int id = TcpConnection.this.getId();
            MiLinkLog.get(id).d("CoreTcpConnection", getName() + " work start.");
            try {
                // Holding the lock across the delay, the connect and the notification keeps
                // waitForConnect from returning before the outcome is reported.
                TcpConnection.this.lock.lock();
                if (this.delayMillis > 0) {
                    try {
                        Thread.sleep(this.delayMillis);
                    } catch (InterruptedException e) {
                    }
                }
                // Returning here still runs the finally block, which signals and unlocks but sends
                // no notification because cancelled is set.
                if (cancelled) {
                    return;
                }

                try {
                    socket = socketFactory.createSocket();
                } catch (Exception e) {
                    MiLinkLog.get(id).e("CoreTcpConnection", "create Socket exception:%s", e.toString());
                    // The factory failure is rethrown so the outer catch records it as a failed
                    // result.
                    throw new IllegalStateException("Socket create error.");
                }

                String host = connectionInfo.getIp();
                int port = connectionInfo.getPort();

                /* connect socket */
                try {
					socket.connect(new InetSocketAddress(host, port), getConnectionOptions().getConnectTimeout());
                    socket.setTcpNoDelay(true);
                } catch (IOException e) {
                    // An IO error after cancellation is expected, since releaseResources may have
                    // interrupted the attempt, so the socket is closed and nothing is reported.
                    if (cancelled) {
                        CoreUtils.closeSocket(socket);
                        return;
                    }
                    result = 0;
                    exception = e;
                }

                // The socket is closed when the connect failed or the attempt was cancelled after
                // connect returned.
                if (cancelled || result == 0) {
                    CoreUtils.closeSocket(socket);
                } else {
                    // The socket is stored under the monitor that releaseResources runs under, so
                    // a concurrent disconnect either sees it and closes it or runs entirely
                    // before.
                    synchronized (TcpConnection.this) {
                        TcpConnection.this.socket = socket;
                    }

                    // An exception here, such as a failure to get a stream, reaches the outer
                    // catch and is reported as a connect failure.
                    TcpConnection.startListening(TcpConnection.this, socket);
                    result = 1;

                    MiLinkLog.get(id).i("CoreTcpConnection", "socket is connected.");
                    InetAddress localAddress = socket.getLocalAddress();
                    localIp = localAddress != null ? localAddress.getHostAddress() : "";
                }
            } catch (Exception e1) {
                MiLinkLog.get(id).e("CoreTcpConnection", "ConnectionThread connect error:" + e1.toString());

                // Errors after cancellation are not reported.
                if (!cancelled) {
                    result = 0;
                    exception = e1;
                }
            } finally {
                // At most one of connected or failed is reported, and only for an uncancelled
                // attempt; a failure is wrapped by safeException with code -1003.
                if (!cancelled && result == 1) {
                    notifyConnected(this.proactive, localIp);
                } else if (!cancelled && result == 0) {
                    notifyConnectFailed(this.proactive, CoreUtils.safeException(-1003, exception));
                }
                // signalAll is legal here because this thread still holds lock; it wakes any
                // waitForConnect callers.
                connectCondition.signalAll();
                lock.unlock();
            }

            // A cancelled thread skips the stop log.
            if (cancelled) {
                return;
            }

            MiLinkLog.get(id).d("CoreTcpConnection", getName() + " work stop.");
        }
    }

    /**
     * Skips a null socket and a connection that is disconnecting or disconnected. notListening is
     * cleared before startListen, so releaseResources calls stopListen even if startListen throws.
     */
    public static void startListening(TcpConnection tcpConnection, Socket socket) throws Exception {
        // state 3: disconnecting, state 4: disconnected
        if (socket == null || tcpConnection.getCurrentState() == 3 || tcpConnection.getCurrentState() == 4) {
            return;
        }
        tcpConnection.notListening.getAndSet(false);
        if (tcpConnection.callDispatcher != null) {
            tcpConnection.callDispatcher.startListen(tcpConnection, socket.getInputStream(), socket.getOutputStream());
        }
    }
}
