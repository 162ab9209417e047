/* Stand-in for the host's TaskRegistry (stubs/, not the real server): the plug-in's scheduled executor; the World overload hands the task to that world's thread. */
package com.hypixel.hytale.server.core.task;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskRegistry {
    private final ScheduledExecutorService executor;

    public TaskRegistry(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(task, delay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit, World world) {
        return executor.schedule(() -> world.execute(task), delay, unit);
    }
}
