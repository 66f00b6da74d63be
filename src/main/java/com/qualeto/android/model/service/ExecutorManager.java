/*
 * Gives each owner class its own fixed pool of two threads, created on first request. closeAll
 * shuts every pool down.
 */
package com.qualeto.android.model.service;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载服务的线程池，退出程序时全部关闭
 */
@Singleton
public class ExecutorManager {

    private final Map<Class<?>, ExecutorService> executors = new HashMap<Class<?>, ExecutorService>();

    public synchronized ExecutorService get(Class<?> owner) {
        ExecutorService executor = executors.get(owner);
        if (executor == null) {
            // At most two tasks of one owner run at once, and more wait in the queue.
            executor = Executors.newFixedThreadPool(2);
            executors.put(owner, executor);
        }
        return executor;
    }

    public synchronized void closeAll() {
        for (ExecutorService executor : executors.values()) {
            // shutdownNow interrupts running tasks and drops queued ones. A later get creates a
            // fresh pool.
            executor.shutdownNow();
        }
        executors.clear();
    }
}
