package com.mi.milink.core.connection.io;

/**
 * 在自己的线程里反复执行 onLoop，直到 stop 或 onLoop 抛出异常
 */
public abstract class BaseLoopThread implements Runnable {

    private final String name;
    private volatile Thread thread;

    public BaseLoopThread(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, name);
            thread.start();
        }
    }

    public synchronized void stop() {
        final Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
    }

    /**
     * 在循环线程里调用：是否还未被 stop
     */
    public final boolean isRunning() {
        return thread == Thread.currentThread();
    }

    @Override
    public final void run() {
        try {
            while (isRunning()) {
                onLoop();
            }
        } catch (Exception e) {
            if (isRunning()) {
                onLoopFailed(e);
            }
        }
    }

    public abstract void onLoop() throws Exception;

    /**
     * 在循环线程里调用：onLoop 抛出异常而未被 stop，线程随即结束
     */
    public void onLoopFailed(Exception e) {
    }
}
