package com.mi.milink.sdk.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 客户端的执行器：握手、登录与异步业务请求在这里执行
 */
public class MiLinkDispatcher {
    private final ExecutorService internalExecutorService = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "milink-internal");
        t.setDaemon(true);
        return t;
    });

    public ExecutorService getInternalExecutorService() {
        return internalExecutorService;
    }

    public void shutdownAllExecutors(boolean now) {
        if (now) {
            internalExecutorService.shutdownNow();
        } else {
            internalExecutorService.shutdown();
        }
    }
}
