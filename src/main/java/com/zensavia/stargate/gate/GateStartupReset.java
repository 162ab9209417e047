/*
 * Resets Gate visuals to their default state after startup. start takes every registered Gate that
 * has a transform into a concurrent set. A fixed-delay task then sends one check per Gate to that
 * Gate's world thread every second, and each check removes the Gate from the set once its block
 * state is known. The set is shared between the scheduler thread and the world threads, which is
 * why it is concurrent and why each world task checks membership again. When the set is empty, the
 * task cancels itself through the future held in an AtomicReference.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * Startup pass: resets registered Gates to the Inactive state once their block can be read.
 *
 * <p>A periodic task submits a check to each Gate's world thread. For each pending Gate:
 * <ul>
 *   <li>block state unknown → kept pending, retried on the next pass;</li>
 *   <li>no gate block → a warning suggests {@code /stargate purge};</li>
 *   <li>gate block present → the Gate is set to its default state, unless a connection
 *       involving it is busy.</li>
 * </ul>
 * Gates involved in a busy connection are dropped from the pass. The task cancels itself
 * once nothing is pending.
 */
public final class GateStartupReset {

    private static final Logger LOG = Logger.getLogger("Stargate");
    private static final long PERIOD_MS = 1000L;

    private GateStartupReset() { }

    /**
     * Records the Gates to reset and attempts a pass every second until none is left.
     * Does nothing when there is no registered Gate with a transform.
     *
     * @param registry    source of the Gates to reset.
     * @param connections busy Gates are left untouched.
     */
    public static void start(StargateRegistry registry, ConnectionManager connections) {
        Set<Gate> pending = ConcurrentHashMap.newKeySet();
        for (Gate g : registry.all()) if (g.getTransform() != null) pending.add(g);
        if (pending.isEmpty()) return;

        LOG.log(Level.INFO, "[Stargate] " + pending.size()
                + " Gate(s) to reset to Inactive state once their chunk is loaded");

        // Self-cancelling task.
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        // The first pass runs after one period, not immediately.
        ScheduledFuture<?> future = Tasks.scheduleWithFixedDelay(() -> {
            for (Gate gate : pending) {
                // Removing while iterating is allowed on a ConcurrentHashMap key set. Busy Gates
                // are dropped for good and are not retried.
                if (connections.isBusy(gate.getName())) { pending.remove(gate); continue; }
                World world = Universe.get().getWorld(gate.getWorld());
                if (world == null) continue; // world not available yet: retried next pass
                // On the world thread: read and decision in the same execution.
                world.execute(() -> {
                    // Several passes can queue a task for the same Gate before one runs; this
                    // check turns the later ones into no-ops.
                    if (!pending.contains(gate)) return; // already resolved
                    Boolean present = GateAnimations.isGateBlockPresent(world, gate);
                    if (present == null) return; // not readable yet: retried
                    pending.remove(gate);
                    if (!present) {
                        Vector3d p = gate.getTransform().getPosition();
                        LOG.log(Level.WARNING, "[Stargate] Ghost gate " + gate.getName()
                                + ": no gate block at "
                                + (int) Math.floor(p.x) + "," + (int) Math.floor(p.y) + ","
                                + (int) Math.floor(p.z) + " in world " + gate.getWorld()
                                + ". Run /stargate purge to remove it.");
                        return;
                    }
                    // Busy is checked again on the world thread, because a connection may have
                    // opened since the scheduler pass.
                    if (!connections.isBusy(gate.getName())) {
                        GateAnimations.setState(gate, "default");
                    }
                });
            }
            // Checked on the scheduler thread right after dispatching, while world tasks may still
            // be queued, so the cancel often happens on a later pass.
            if (pending.isEmpty()) {
                ScheduledFuture<?> f = self.get();
                // cancel(false) lets a running pass finish. The reference stays null until
                // self.set below runs.
                if (f != null) f.cancel(false);
            }
        }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
        self.set(future);
    }
}
