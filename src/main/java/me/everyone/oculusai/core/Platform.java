/*
 * Schedules work and checks thread ownership in the same way on two kinds of server, chosen once
 * at construction by probing for a class. On a legacy server every path goes to the Bukkit
 * scheduler or the primary thread, and locations and entities only gate whether anything runs. On
 * a regionized server the same calls are made by reflection against global, region and entity
 * schedulers, with the task wrapped as a Consumer that ignores its argument. lookup, supertypes
 * and invoke form the reflection path: they find a method that can be called, call it, and unwrap
 * or convert its failures.
 */
package me.everyone.oculusai.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import me.everyone.oculusai.OculusAI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Folia-safe replacement for {@link org.bukkit.scheduler.BukkitScheduler} and synchronous entity
 * access. The same API is reached either directly through the Bukkit scheduler (legacy servers) or
 * through reflection (Folia). Reflection is confined here so no Folia-only symbol is ever named
 * on a legacy server.
 */
public final class Platform {

    /** A handle to something scheduled by this class. */
    public interface Cancellable {

        void cancel();
    }

    private final OculusAI plugin;
    private final boolean folia;

    public Platform(OculusAI plugin) {
        this.plugin = plugin;
        this.folia = detect();
    }

    public boolean folia() {
        return folia;
    }

    private static boolean detect() {
        try {
            // Only the presence of this class decides the mode; it is loaded once, in the
            // constructor.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    /** Work that concerns no particular region. */
    public Cancellable globalRepeating(long initialDelayTicks, long periodTicks, Runnable task) {
        // Zero or negative inputs are raised to one tick, so globalRepeating(0, 0, task) starts
        // after one tick and repeats every tick.
        long delay = Math.max(1, initialDelayTicks);
        long period = Math.max(1, periodTicks);
        if (!folia) {
            BukkitTask scheduled = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, task, delay, period);
            return scheduled::cancel;
        }
        Object scheduler = invoke(Bukkit.class, "getGlobalRegionScheduler", null);
        // The Consumer receives the scheduled-task object, which is dropped; the returned handle
        // is kept only so the returned Cancellable can cancel it later.
        Object handle = invoke(scheduler, "runAtFixedRate",
            new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class},
            plugin, (Consumer<Object>) t -> task.run(), delay, period);
        return () -> invoke(handle, "cancel", null);
    }

    /** Work that touches no particular entity or region: runs on either platform's global thread. */
    public void onGlobal(Runnable task) {
        // Only a null task is ignored here; onEntity and onRegion check their target instead.
        if (task == null) {
            return;
        }
        if (!folia) {
            // On a legacy server there is one game thread, so global work simply runs on it.
            plugin.mainThread().run(task);
            return;
        }
        Object scheduler = invoke(Bukkit.class, "getGlobalRegionScheduler", null);
        invoke(scheduler, "run", new Class<?>[]{Plugin.class, Consumer.class},
            plugin, (Consumer<Object>) t -> task.run());
    }

    /**
     * Runs a task on the thread that owns an entity's region, so anything that acts on a
     * particular individual should come through here rather than {@link #onGlobal}.
     */
    public void onEntity(Entity entity, Runnable task) {
        if (entity == null) {
            return;
        }
        if (!folia) {
            plugin.mainThread().run(task);
            return;
        }
        Object scheduler = invoke(entity, "getScheduler", null);
        // The trailing null fills the retired-callback parameter, so nothing runs in place of the
        // task if the entity is gone.
        invoke(scheduler, "run", new Class<?>[]{Plugin.class, Consumer.class, Runnable.class},
            plugin, (Consumer<Object>) t -> task.run(), null);
    }

    /** A repeating task that follows one entity's region, for work aimed at a single individual. */
    public Cancellable entityRepeating(Entity entity, long initialDelayTicks, long periodTicks,
                                       Runnable task) {
        long delay = Math.max(1, initialDelayTicks);
        long period = Math.max(1, periodTicks);
        // On a legacy server the entity plays no part: this is a plain server timer, and it keeps
        // running even if the entity is removed.
        if (!folia) {
            BukkitTask scheduled = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, task, delay, period);
            return scheduled::cancel;
        }
        Object scheduler = invoke(entity, "getScheduler", null);
        Object handle = invoke(scheduler, "runAtFixedRate",
            new Class<?>[]{Plugin.class, Consumer.class, Runnable.class, long.class, long.class},
            plugin, (Consumer<Object>) t -> task.run(), null, delay, period);
        // The call can yield null, for example when the entity is already removed, so cancel then
        // does nothing.
        return () -> {
            if (handle != null) {
                invoke(handle, "cancel", null);
            }
        };
    }

    /** Runs a task on the thread that owns the region at a location. */
    public void onRegion(Location location, Runnable task) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        if (!folia) {
            plugin.mainThread().run(task);
            return;
        }
        Object scheduler = invoke(Bukkit.class, "getRegionScheduler", null);
        // The region scheduler takes chunk coordinates; an arithmetic shift by four floors the
        // block coordinate, so block -33 gives chunk -3 and block 31 gives chunk 1.
        invoke(scheduler, "execute",
            new Class<?>[]{Plugin.class, World.class, int.class, int.class, Runnable.class},
            plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4,
            task);
    }

    /** A repeating task that follows the region at one location. */
    public Cancellable regionRepeating(Location location, long initialDelayTicks, long periodTicks,
                                       Runnable task) {
        long delay = Math.max(1, initialDelayTicks);
        long period = Math.max(1, periodTicks);
        // The clamped delay and period are unused on this path; a missing location or world yields
        // a handle whose cancel does nothing.
        if (location == null || location.getWorld() == null) {
            return () -> {};
        }
        // On a legacy server the location plays no part beyond the null check above.
        if (!folia) {
            BukkitTask scheduled = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, task, delay, period);
            return scheduled::cancel;
        }
        Object scheduler = invoke(Bukkit.class, "getRegionScheduler", null);
        Object handle = invoke(scheduler, "runAtFixedRate",
            new Class<?>[]{Plugin.class, Location.class, Consumer.class, long.class, long.class},
            plugin, location, (Consumer<Object>) t -> task.run(), delay, period);
        return () -> {
            if (handle != null) {
                invoke(handle, "cancel", null);
            }
        };
    }

    /** Whether the current thread owns an entity's region and may read it directly. */
    public boolean owns(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (!folia) {
            // On a legacy server owning any entity means being on the primary thread.
            return plugin.mainThread().isCurrent();
        }
        Object answer = invoke(Bukkit.getServer(), "isOwnedByCurrentRegion",
            new Class<?>[]{Entity.class}, entity);
        // Any answer that is not Boolean true, including null, counts as not owning.
        return answer instanceof Boolean b && b;
    }

    /** Whether the current thread owns the region containing a chunk. */
    public boolean owns(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return false;
        }
        if (!folia) {
            return plugin.mainThread().isCurrent();
        }
        Object answer = invoke(Bukkit.getServer(), "isOwnedByCurrentRegion",
            new Class<?>[]{World.class, int.class, int.class}, world, chunkX, chunkZ);
        return answer instanceof Boolean b && b;
    }

    /** Teleports a player and runs {@code then} in their region on arrival if the move landed. */
    public void teleport(Player player, Location destination, Runnable then) {
        if (player == null || destination == null) {
            return;
        }
        // The future may complete on an unknown thread, so the follow-up is sent back to the
        // player's own region through onEntity; a failed or refused move skips then.
        player.teleportAsync(destination).thenAccept(moved -> {
            if (moved && then != null) {
                onEntity(player, then);
            }
        });
    }

    /**
     * Finds a public method through a public declaring type, so that a method implemented by a
     * non-public class can still be invoked; falls back to forcing access on the direct match.
     */
    private static Method lookup(Class<?> type, String name, Class<?>[] args) throws NoSuchMethodException {
        // A null argument array means a lookup with no parameters; getMethod searches only public
        // members, inherited ones included.
        Method method = args == null ? type.getMethod(name) : type.getMethod(name, args);
        // A public method declared in a non-public class throws IllegalAccessException when
        // invoked, so the same signature is looked up on a public supertype instead.
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
            return method;
        }
        for (Class<?> candidate : supertypes(type)) {
            if (!Modifier.isPublic(candidate.getModifiers())) {
                continue;
            }
            try {
                return args == null ? candidate.getMethod(name) : candidate.getMethod(name, args);
            } catch (NoSuchMethodException ignored) {
                // Try the next accessible supertype.
            }
        }
        // If no public supertype declares the method, access is forced on the original match as a
        // last resort.
        method.setAccessible(true);
        return method;
    }

    /** Every supertype, interfaces included, most specific first. */
    private static Set<Class<?>> supertypes(Class<?> type) {
        // Breadth-first walk: the LinkedHashSet keeps discovery order and skips interfaces reached
        // twice through different paths; the starting type itself is never added.
        Set<Class<?>> found = new LinkedHashSet<>();
        Deque<Class<?>> pending = new ArrayDeque<>();
        pending.add(type);
        while (!pending.isEmpty()) {
            Class<?> current = pending.poll();
            for (Class<?> face : current.getInterfaces()) {
                if (found.add(face)) {
                    pending.add(face);
                }
            }
            Class<?> parent = current.getSuperclass();
            // Object is left out, since its methods are never the ones looked up here.
            if (parent != null && parent != Object.class && found.add(parent)) {
                pending.add(parent);
            }
        }
        return found;
    }

    private static Object invoke(Object target, String name, Class<?>[] argTypes, Object... args) {
        // A Class target marks a static call, which is invoked with a null receiver; anything else
        // is called on its runtime class.
        boolean staticCall = target instanceof Class;
        Class<?> type = staticCall ? (Class<?>) target : target.getClass();
        try {
            Method method = lookup(type, name, argTypes);
            return method.invoke(staticCall ? null : target, args);
        } catch (NoSuchMethodException | IllegalAccessException | SecurityException incompatible) {
            throw new IllegalStateException("This server's " + name + " does not look like Folia's",
                incompatible);
        } catch (InvocationTargetException threw) {
            // The method's own unchecked exceptions and errors are rethrown unchanged so callers
            // see the real failure; only checked causes are wrapped.
            Throwable cause = threw.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Folia's " + name + " failed", cause);
        }
    }
}
