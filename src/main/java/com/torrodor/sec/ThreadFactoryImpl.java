package com.torrodor.sec;

import java.util.concurrent.ThreadFactory;

/**
 * Names the activity's worker thread; daemon, so a pending task never keeps the process alive.
 */
public final class ThreadFactoryImpl implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "M3D-Worker");
        thread.setDaemon(true);
        return thread;
    }
}
