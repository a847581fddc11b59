// Stand-in host: the scheduler (org.bukkit.scheduler.BukkitScheduler). Sync tasks run inside the
// host's tick, in the order they fall due; async tasks go to a thread pool when due (one with no
// delay at once). Delays and periods below one tick count as one, as on a real server.
package standin.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class HostScheduler implements BukkitScheduler {

    private final HostServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<HostTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async;

    HostScheduler(HostServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "Host Scheduler Thread - " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.async = Executors.newCachedThreadPool(factory);
    }

    /** One scheduled piece of work. */
    final class HostTask implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final Consumer<? super BukkitTask> consumer;
        private final boolean sync;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        HostTask(Plugin owner, Runnable runnable, Consumer<? super BukkitTask> consumer, boolean sync, long delay, long period) {
            this.id = ids.incrementAndGet();
            this.owner = owner;
            this.runnable = runnable;
            this.consumer = consumer;
            this.sync = sync;
            this.period = period;
            this.nextRun = server.getCurrentTick() + delay;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        void run() {
            try {
                if (runnable != null) runnable.run();
                else consumer.accept(this);
            } catch (Throwable failure) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, failure);
            }
        }
    }

    /** Runs the sync tasks due at this tick and hands due async ones to the pool. */
    void mainThreadHeartbeat(int currentTick) {
        List<HostTask> due = new ArrayList<>();
        for (HostTask task : tasks) {
            if (!task.cancelled && task.nextRun <= currentTick) due.add(task);
        }
        due.sort(Comparator.comparingLong((HostTask t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (HostTask task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.nextRun = currentTick + task.period;
            else tasks.remove(task);
            if (!task.owner.isEnabled()) {
                task.cancel();
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                submit(task);
            }
        }
    }

    private void submit(HostTask task) {
        try {
            async.execute(task::run);
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            task.cancel();
        }
    }

    private HostTask schedule(Plugin plugin, Runnable runnable, Consumer<? super BukkitTask> consumer, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null && consumer == null) throw new IllegalArgumentException("Task cannot be null");
        // Bukkit's scheduler throws IllegalPluginAccessException for a disabled plug-in; this stub
        // throws IllegalStateException instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        long d = Math.max(sync ? 1 : 0, delay);
        // A period of zero or less makes a task run once in this stub. Bukkit's scheduler treats a
        // period of 0 as 1, so that task repeats every tick, and only negative periods run once.
        long p = period <= 0 ? 0 : Math.max(1, period);
        HostTask task = new HostTask(plugin, runnable, consumer, sync, d, p);
        if (!sync && d == 0) {
            // An async task with no delay starts at once; a repeating one comes back by the tick.
            if (p > 0) {
                task.nextRun = server.getCurrentTick() + p;
                tasks.add(task);
            }
            submit(task);
            return task;
        }
        tasks.add(task);
        return task;
    }

    void shutdown() {
        for (HostTask task : tasks) task.cancelled = true;
        tasks.clear();
        async.shutdown();
        try {
            if (!async.awaitTermination(2, TimeUnit.SECONDS)) async.shutdownNow();
        } catch (InterruptedException interrupted) {
            async.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (HostTask task : tasks) {
            if (task.owner.equals(plugin)) task.cancel();
        }
    }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, null, true, delay, period); }
}
