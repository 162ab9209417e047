/*
 * Static helpers that hand tasks to the plugin's shared executor, wrapping each one so a thrown
 * exception is logged as a warning instead of escaping. Every method returns null when the
 * executor rejects the task, so callers must cope with a missing future.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.server.core.universe.world.World;
import com.zensavia.stargate.StargatePlugin;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Façade statique sur l'exécuteur de tâches de {@link StargatePlugin} : chaque tâche est
 * enveloppée pour que ses exceptions soient journalisées au lieu de se propager.
 */
public final class Tasks {
    private static final Logger LOG = Logger.getLogger("Stargate");

    private Tasks() {

    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                // Only the exception's toString is logged, not its stack trace.
                LOG.log(Level.WARNING, "[Stargate] scheduled task failed: {0}", t.toString());
            }
        };
    }

    /** Planifie sur l'exécuteur partagé. Renvoie {@code null} si la tâche est refusée. */
    @Nullable
    public static ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit) {
        try {
            return StargatePlugin.tasks().schedule(guarded(task), delay, unit);
        } catch (RejectedExecutionException e) {
            // Exécuteur arrêté : tâche ignorée.
        }
        return null;
    }

    @Nullable
    public static ScheduledFuture<?> scheduleWithFixedDelay(@Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit unit) {
        try {
            // Wrapped as well, so no exception from a single run ever reaches the executor running
            // the fixed-delay series.
            return StargatePlugin.tasks().scheduleWithFixedDelay(guarded(task), initialDelay, delay, unit);
        } catch(RejectedExecutionException e) {
            // Exécuteur arrêté : tâche ignorée.
        }
        return null;
    }

    /**
     * Planifie la tâche pour le monde {@code world} après {@code delay} {@code unit}. Renvoie
     * {@code null} si la tâche est refusée.
     */
    @Nullable
    public static ScheduledFuture<?> afterOn(@Nonnull World world, @Nonnull Runnable task, long delay,@Nonnull TimeUnit unit) {
        try {
            // Same as schedule, except that the world is passed to the executor's world-taking
            // overload.
            return StargatePlugin.tasks().schedule(guarded(task), delay, unit, world);
        } catch (RejectedExecutionException e) {
            // Exécuteur arrêté : tâche ignorée.
        }
        return null;
    }
}
