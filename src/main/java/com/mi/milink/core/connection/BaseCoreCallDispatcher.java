package com.mi.milink.core.connection;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseCoreCallDispatcher implements ICoreCallDispatcher, ICoreReaderDispatcher, ICoreWriterDispatcher {

    private final CoreConnectionOptions connectionOptions;
    private final AtomicInteger sendAndReceiverCounter = new AtomicInteger(0);

    public BaseCoreCallDispatcher(CoreConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public int getId() {
        return connectionOptions.id;
    }

    public AtomicInteger getSendAndReceiverCounter() {
        return sendAndReceiverCounter;
    }

    public CoreConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }
}
