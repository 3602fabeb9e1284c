/*
 * Runs commands either on a cached thread pool, where they may run in parallel, or on a
 * single-thread executor kept for each tag. Commands sharing a tag therefore run one after another
 * in the order they were submitted.
 */
package com.vallera.podifi.android.lib.command;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A shared pool for independent commands, plus one single-thread queue per tag for serial ones.
 */
public class PodifiCommandExecutorImpl implements PodifiCommandExecutor {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * A tag's queue is created on first use and is never removed. The map is guarded by its own
     * lock.
     */
    private final Map<String, ExecutorService> serialQueues = new HashMap<String, ExecutorService>();

    @Override
    public void execute(final PodifiCommand<?, ?> command) {
        this.pool.submit(command);
    }

    @Override
    public void executeSerial(final PodifiCommand<?, ?> command, final String tag) {
        ExecutorService queue;
        synchronized (this.serialQueues) {
            queue = this.serialQueues.get(tag);
            if (queue == null) {
                // One thread and an unbounded FIFO queue give the ordering within each tag.
                queue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                this.serialQueues.put(tag, queue);
            }
        }
        queue.submit(command);
    }
}
