/*
 * Counts server ticks with one global repeating task and runs the timers whose due tick has been
 * reached. Each timer stores an absolute due tick and a period, where period 0 marks a one-shot.
 * Cancelling only sets a flag; the timer is removed on the next pass. Timers live in a
 * copy-on-write list, so actions may add or cancel timers while a tick is running.
 */
package me.everyone.oculusai.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;

/** The server-tick clock. */
public final class TickLoop implements Service {

    /** A handle to a scheduled tick task. */
    public interface Handle {

        void cancel();
    }

    private final OculusAI plugin;
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    private Platform.Cancellable task;
    private volatile long tick;

    public TickLoop(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        this.tick = 0;
        // Resets the counter so due ticks restart from zero, then ticks once per server tick,
        // starting after one.
        this.task = plugin.platform().globalRepeating(1, 1, this::runTick);
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        timers.clear();
    }

    /** Runs every {@code periodTicks}, starting after one period. */
    public Handle every(long periodTicks, Runnable action) {
        return every(periodTicks, periodTicks, action);
    }

    public Handle every(long initialDelayTicks, long periodTicks, Runnable action) {
        // Period is at least one here, so zero stays reserved for the one-shot timers created by
        // after.
        return schedule(Math.max(0, initialDelayTicks), Math.max(1, periodTicks), action);
    }

    public Handle after(long delayTicks, Runnable action) {
        return schedule(Math.max(0, delayTicks), 0, action);
    }

    /** Runs on the current main-thread tick, or as soon as one is available. */
    public void runNow(Runnable action) {
        plugin.mainThread().run(action);
    }

    private Handle schedule(long delayTicks, long periodTicks, Runnable action) {
        // Due is absolute: after(0) at tick 5 is due at 5 and runs on the next pass, where the
        // counter becomes 6.
        Timer timer = new Timer(tick + delayTicks, periodTicks, action);
        timers.add(timer);
        return timer;
    }

    private void runTick() {
        // The counter is raised before timers are checked, so every(20) scheduled at tick 0 first
        // runs when the counter reaches 20.
        long now = ++tick;
        // The loop walks a snapshot, so timers added by an action wait until the next tick and
        // removals do not upset the iteration.
        for (Timer timer : timers) {
            if (timer.cancelled) {
                timers.remove(timer);
                continue;
            }
            if (timer.due > now) {
                continue;
            }
            try {
                timer.action.run();
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.SEVERE, "Uncaught tick task failure", failure);
            }
            // A repeating timer is rescheduled from the current tick, so with every(20) first run
            // at 20 the next run falls at 40.
            if (timer.period == 0) {
                timers.remove(timer);
            } else {
                timer.due = now + timer.period;
            }
        }
    }

    private final class Timer implements Handle {

        private long due;
        private final long period;
        private final Runnable action;
        private volatile boolean cancelled;

        private Timer(long due, long period, Runnable action) {
            this.due = due;
            this.period = period;
            this.action = action;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
