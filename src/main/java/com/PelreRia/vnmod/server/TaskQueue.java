/*
 * Thread-safe FIFO of Runnables that any thread may enqueue, drained on the server thread at each
 * tick end by ServerEvents.
 */
package com.PelreRia.vnmod.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class TaskQueue {

    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<Runnable>();

    private static final int MAX_PENDING = 4096;

    private TaskQueue() {}

    public static void enqueue(Runnable task) {
        // Once 4096 tasks are pending, further tasks are dropped without notice.
        if (QUEUE.size() < MAX_PENDING) QUEUE.add(task);
    }

    static void drainQueue() {
        // no maximo 512 tarefas por tick
        int budget = 512;
        Runnable task;
        // The budget is checked before polling, so no task is taken and lost when the 512 run out;
        // an exception in one task is printed and the rest still run.
        while (budget-- > 0 && (task = QUEUE.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void clearQueue() {
        QUEUE.clear();
    }
}
