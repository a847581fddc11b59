/*
 * Runs background work on one daemon thread, either at once, after a delay or on a fixed delay,
 * and wraps each task given to execute, schedule or repeat so that a throw is logged instead of
 * escaping. With a single thread, tasks never overlap. shutdown refuses new work and gives queued
 * work a bounded time to finish.
 */
package me.everyone.oculusai.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The one background thread. */
public final class AsyncWorker {

    private final ScheduledExecutorService executor;
    private final Logger logger;

    public AsyncWorker(Logger logger) {
        this.logger = logger;
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, "OculusAI-Worker");
            // A daemon thread, so a worker that is never shut down does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newSingleThreadScheduledExecutor(factory);
    }

    /**
     * Returns the raw executor, so tasks submitted through it skip guard and their failures are
     * not logged here.
     */
    public Executor executor() {
        return executor;
    }

    public void execute(Runnable task) {
        executor.execute(guard(task));
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(guard(task), delay, unit);
    }

    public ScheduledFuture<?> repeat(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // Without guard, one throw from the task would silently suppress every later run of this
        // fixed-delay schedule.
        return executor.scheduleWithFixedDelay(guard(task), initialDelay, period, unit);
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // Waits at most five seconds for queued and running tasks, then interrupts whatever is
            // left.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees it after the forced stop.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /** A task that throws must be logged, not silently killed, or its schedule stops forever. */
    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Uncaught worker failure", failure);
            }
        };
    }
}
