/*
 * Runs on every tick for each player entity. It checks whether the entity stands inside the
 * passage volume of a registered Gate in its own world, finds the linked Gate through the open
 * connection, and teleports the entity, or the mount it rides, to a point in front of that Gate.
 * Travel is asynchronous: tick only validates and adds the entity to PENDING, then a chain of
 * destination preload, world-thread execution, optional fade delay and teleport runs later.
 * PENDING links these steps: an entry is added before the chain starts and removed by a timer in
 * the teleport's finally block, so an entity travels at most once per cooldown window. The
 * protected hooks let a subclass that overrides isPlayerSystem change the viewers, the exit point
 * and the pre-teleport work.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.config.StargateConfig;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Teleports players crossing a Gate to the exit of the connected Gate.
 *
 * <p>The passage is a rectangular volume in the Gate's local coordinates (origin = center of
 * the Gate base, yaw snapped to 90°): x ±2.2, y -0.2→4.4, z ±0.6.
 */
public class GatePassageSystem extends EntityTickingSystem<EntityStore> {

    /**
     * A Gate crossing found by {@link #findCrossing}: the starting Gate (on this side),
     * the linked destination Gate and its world (which may differ from the source's).
     */
    record Crossing(Gate origin, Gate dest, World destWorld) {}

    /**
     * Rectangular passage volume, in local coordinates of the Gate (center of the base):
     * half width across the face, height above the base, half depth through the face.
     */
    private static final double HALF_WIDTH = 2.2;
    /**
     * Upper y bound of the volume. The lower bound of -0.2 is written inline in findCrossing, so
     * an entity slightly below the base still counts.
     */
    private static final double HEIGHT = 4.4;
    /**
     * A half depth of 0.6 makes the volume 1.2 blocks thick through the face, so a crossing is
     * only seen while the entity is near the Gate's plane.
     */
    private static final double HALF_DEPTH = 0.6;

    /** XZ pre-filter radius around a Gate origin (compared squared against the XZ distance). */
    private static final double PRE_FILTER = 4.0;

    /**
     * Anti-loop set: entities that just travelled (and the mount they rode) are skipped
     * until the cooldown timer removes them, so standing in the destination volume does
     * not trigger another travel.
     */
    static final Set<Ref<EntityStore>> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * The cooldown timer starts only when the teleport step ends, so the total skip time also
     * includes the preload wait and the fade lead.
     */
    static final long COOLDOWN_MILLIS = 2500L;

    /** Exit yaw = gate yaw rotated 180°. */
    private static final float FACING_OFFSET = (float) Math.PI;

    /**
     * Returns true here. Every branch that differs between player and non-player handling reads
     * this, so a subclass returning false gets ridden-mount skipping in tick, beforeTeleport
     * calls, an empty fade list and no cross-world travel.
     */
    protected boolean isPlayerSystem() { return true; }

    /** Which entities run this crossing: each player. */
    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return Player.getComponentType();
    }

    // --- Customization hooks ---

    /** Who gets the screen fade at travel (the entity itself for the player system). */
    protected List<Ref<EntityStore>> fadeViewers(@Nonnull Store<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> entity) {
        // For a non-player system the list is empty, and that alone disables the fade in tick,
        // because the fade needs a non-empty viewer list.
        return isPlayerSystem() ? List.of(entity) : List.of();
    }

    /** Last-chance adjustment of the exit point. */
    protected Transform adjustExit(@Nonnull World originWorld, @Nonnull World destWorld,
                                   @Nonnull Ref<EntityStore> mover, @Nonnull Transform exit) {
        // Identity by default. The returned transform is what goes into the Teleport component, so
        // an override decides the actual arrival point.
        return exit;
    }

    /** Called just before the teleport when this is not the player system. Empty by default. */
    protected void beforeTeleport(@Nonnull World originWorld, @Nonnull Ref<EntityStore> mover,
                                  @Nonnull Transform exit) {
    }

    /** When true, the entity is ignored by the gate (neither fade nor teleport). */
    protected boolean isIgnored(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) { return false; }

    /**
     * Only decides and marks here; the teleport happens later in callbacks. That is why the
     * callbacks check player.isValid again, since the entity may be gone by then.
     */
    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> buffer) {
        Ref<EntityStore> player = chunk.getReferenceTo(index);
        if (!player.isValid()) return;
        // Checked before any lookup, so an entity that has just arrived and stands in the
        // destination volume does not bounce straight back.
        if (PENDING.contains(player)) return; // anti-loop: just exited
        if (isIgnored(store, player)) return;
        // A mount that is being ridden travels with its rider — ignore it here.
        if (!isPlayerSystem() && isRiddenMount(store, player)) return;

        TransformComponent tc = store.getComponent(player, TransformComponent.getComponentType());
        // With no transform there is no position to test, so the entity is skipped.
        if (tc == null) return;
        Vector3d p = tc.getPosition();

        // Find the crossed Gate and its open destination (possibly in another world).
        World world = store.getExternalData().getWorld();
        StargateConfig cfg = StargatePlugin.settings();
        // Returns the first matching Gate in registry order, so if two volumes overlap that order
        // decides which one is used.
        Crossing crossing = findCrossing(world, p, cfg);
        if (crossing == null) return;
        Gate origin = crossing.origin(); // the one under the player
        Gate dest = crossing.dest();     // the linked destination Gate
        World destWorld = crossing.destWorld();

        // A mounted player only travels when the destination is in the same world and the
        // ridden mount can be found (the mount is then teleported with its rider).
        if (isPlayerSystem() && isMounted(store, player)) {
            // Worlds are compared by reference, like the crossWorld test in findCrossing. A
            // mounted player whose mount cannot be resolved is not teleported at all.
            if (destWorld != world || findMount(world, store, player) == null) return;
        }

        // Already teleporting → no double travel.
        Archetype<EntityStore> archetype = buffer.getArchetype(player);
        // Reads the archetype through the command buffer; an entity that already carries a
        // Teleport component is left alone.
        if (archetype.contains(Teleport.getComponentType())) return;

        // add returns false if another call inserted the entity after the contains check above, so
        // only one travel chain starts per entity. From here on, only the finally block in the
        // teleport runnable removes this entry.
        if (!PENDING.add(player)) return;
        world.getLogger().at(Level.INFO).log(
                "[Stargate] Gate travel detected: %s -> %s (pos=%.2f,%.2f,%.2f, yaw Origin=%.3f, yaw Destination=%.3f)",
                origin.getName(), dest.getName(), p.x, p.y, p.z,
                origin.getTransform().getRotation().yaw(),
                dest.getTransform().getRotation().yaw());

        // Departure sound at the origin Gate.
        GateSounds.play(store, GateSounds.PASSAGE, soundPos(origin));

        // Captured at detection time for use in the lambdas. The chain below completes normally
        // even when the preload fails or takes more than ten seconds, because exceptionally maps
        // the error to null, so travel still proceeds.
        boolean playerSystem = isPlayerSystem();
        double exitDistance = cfg.getExitDistance();
        // Preload the destination gate (with a timeout; failures are ignored), then fade
        // and teleport on the origin world's thread.
        GateAnimations.preload(dest, 1).orTimeout(10, TimeUnit.SECONDS)
                .exceptionally(t -> null).thenRun(() -> world.execute(() -> {
                    boolean sameWorld = destWorld == world;
                    // Checked again because the player may have left during the preload; an
                    // invalid player gets no viewers and therefore no fade.
                    List<Ref<EntityStore>> viewers = player.isValid()
                            ? fadeViewers(player.getStore(), player) : List.<Ref<EntityStore>>of();
                    // Fade only for same-world travel.
                    boolean fade = sameWorld && GateFx.fadeEnabled() && !viewers.isEmpty();
                    if (fade) {
                        for (Ref<EntityStore> v : viewers) {
                            if (v.isValid()) GateFx.travelFade(v.getStore(), v, world);
                        }
                    }
                    // With no fade, the teleport runs synchronously inside this world task; with a
                    // fade, it waits fadeLeadMillis on the origin world.
                    long lead = fade ? GateFx.fadeLeadMillis() : 0L;
                    Runnable teleport = () -> {
                        try {
                            // Checked again because the fade lead adds another delay. The finally
                            // block still schedules removal from PENDING either way.
                            if (player.isValid()) {
                                // The exit is computed now, from the destination Gate's current
                                // transform, not at detection time.
                                Transform exit = adjustExit(world, destWorld, player,
                                        exitTransform(dest, exitDistance));
                                if (!playerSystem) beforeTeleport(world, player, exit);
                                // Ridden mount (same world only): the mount is teleported and
                                // carries its rider; otherwise the player is teleported.
                                Ref<EntityStore> mount = (playerSystem && sameWorld) ? findMount(world, player.getStore(), player) : null;
                                if (mount != null) {
                                    // The mount is marked in PENDING with the same cooldown as its
                                    // rider, so it is also skipped while it stands in the
                                    // destination volume.
                                    PENDING.add(mount);
                                    Tasks.schedule(() -> PENDING.remove(mount), COOLDOWN_MILLIS, TimeUnit.MILLISECONDS);
                                    mount.getStore().putComponent(mount, Teleport.getComponentType(),
                                            Teleport.createForPlayer(destWorld, exit).withoutVelocityReset());
                                } else {
                                    player.getStore().putComponent(player, Teleport.getComponentType(),
                                            Teleport.createForPlayer(destWorld, exit).withoutVelocityReset());
                                }
                                // Arrival sound at the destination Gate, played on the destination world's thread.
                                Tasks.afterOn(destWorld, () -> GateSounds.play(destWorld.getEntityStore().getStore(),
                                        GateSounds.PASSAGE, soundPos(dest)), 300,
                                        TimeUnit.MILLISECONDS);
                            }
                        } finally {
                            // In finally so the PENDING entry is released even if exitTransform, a
                            // hook or putComponent throws; without it, the entity would stay
                            // blocked from every Gate.
                            Tasks.schedule(() -> PENDING.remove(player), COOLDOWN_MILLIS, TimeUnit.MILLISECONDS);
                        }
                    };
                    // Teleport once the fade lead has elapsed, or immediately without fade.
                    if (lead > 0) Tasks.afterOn(world, teleport, lead, TimeUnit.MILLISECONDS);
                    else teleport.run();
                }));
    }

    /** True if this NPC is a mount someone is currently riding. */
    private static boolean isRiddenMount(Store<EntityStore> store, Ref<EntityStore> ref) {
        NPCMountComponent m = store.getComponent(ref, NPCMountComponent.getComponentType());
        // A mount counts as ridden only when its NPCMountComponent has an owner player ref; an NPC
        // without that component is never a ridden mount.
        return m != null && m.getOwnerPlayerRef() != null;
    }

    /** Mount check: {@code MountedComponent} present, or a non-zero mount entity id. */
    private static boolean isMounted(Store<EntityStore> store, Ref<EntityStore> player) {
        if (store.getComponent(player, MountedComponent.getComponentType()) != null) return true;
        Player pc = store.getComponent(player, Player.getComponentType());
        // Either signal is enough. findMount uses only the id, so a player who has
        // MountedComponent but an id of 0 counts as mounted with no resolvable mount, and tick
        // then refuses travel.
        return pc != null && pc.getMountEntityId() != 0;
    }

    /**
     * The player's mount, resolved from {@code mountEntityId}, if it is valid, in the same
     * store and actually ridden; null otherwise.
     */
    private static Ref<EntityStore> findMount(World world, Store<EntityStore> store, Ref<EntityStore> player) {
        Player pc = store.getComponent(player, Player.getComponentType());
        if (pc == null || pc.getMountEntityId() == 0) return null;
        Ref<EntityStore> mount = world.getEntityStore().getRefFromNetworkId(pc.getMountEntityId());
        // The store comparison rejects a ref from any other store, so a returned mount always
        // shares the rider's store.
        if (mount == null || !mount.isValid() || mount.getStore() != store) return null;
        return isRiddenMount(mount.getStore(), mount) ? mount : null;
    }

    /**
     * Finds the Gate whose passage volume contains {@code p} and the destination of its open
     * connection. Cross-world destinations are only allowed for the player system and when
     * enabled in the config.
     */
    Crossing findCrossing(World world, Vector3d p, StargateConfig cfg) {
        ConnectionManager connections = StargatePlugin.getConnections();
        for (Gate g : StargatePlugin.getRegistry().all()) {
            // Gates without a transform, or registered under another world name, are skipped;
            // worlds are matched by name.
            if (g.getTransform() == null || !g.getWorld().equals(world.getName())) continue;
            Vector3d gp = g.getTransform().getPosition();
            // Fast XZ pre-filter (4² = 16 squared blocks).
            double dx = p.x - gp.x, dz = p.z - gp.z;
            // The box's farthest corner is sqrt(2.2² + 0.6²) ≈ 2.28 from the origin, so a radius
            // of 4 never drops a point that lies inside the volume.
            if (dx * dx + dz * dz > PRE_FILTER * PRE_FILTER) continue;
            double ly = p.y - gp.y;
            // Height is tested before the yaw math. With a base at y=64, positions from 63.8 to
            // 68.4 pass.
            if (ly < -0.2 || ly > HEIGHT) continue;

            // Snap the yaw to the nearest 90°: the frame is axis-aligned.
            double yaw = Math.round(g.getTransform().getRotation().yaw() / (Math.PI / 2)) * (Math.PI / 2);
            double fx = Math.sin(yaw), fz = Math.cos(yaw); // local front axis (+z)
            // For yaw 0 the front axis is (0,1) in XZ, which is +Z, and the right axis is (1,0),
            // which is +X.
            double rx = fz, rz = -fx;                      // local right axis (+x)
            double lf = dx * fx + dz * fz;                 // front/rear (passage depth axis)
            double lr = dx * rx + dz * rz;                 // side axis

            // Example at yaw 0: an offset of dx=1.5, dz=0.4 gives lr=1.5 and lf=0.4, inside both
            // bounds. An offset with dz=0.7 would exceed HALF_DEPTH and skip this Gate.
            if (Math.abs(lr) > HALF_WIDTH || Math.abs(lf) > HALF_DEPTH) continue;

            // Inside the volume: the open connection decides the destination. The destination
            // side leads back to the origin only with two-way travel enabled.
            var c = connections.openInvolving(g.getName());
            if (c == null) continue; // no open connection
            String destName;
            // The names are compared ignoring case, so a connection whose origin differs from the
            // Gate name only in case still counts as this side.
            if (c.origin().equalsIgnoreCase(g.getName())) {
                destName = c.destination();
            } else if (cfg.isTwoWayTravel()) {
                destName = c.origin();
            } else {
                continue; // one-way: no travel from the destination side
            }
            // A destination that is missing from the registry, or has no transform, makes this
            // Gate inert instead of raising an error.
            Gate dest = StargatePlugin.getRegistry().get(destName);
            if (dest == null || dest.getTransform() == null) continue;
            World destWorld = Universe.get().getWorld(dest.getWorld());
            // Destination world not loaded = no travel.
            if (destWorld == null) continue;
            boolean crossWorld = destWorld != world;
            if (crossWorld && (!cfg.isAllowCrossWorldTravel() || !isPlayerSystem())) continue;
            return new Crossing(g, dest, destWorld);
        }
        // Reached when no Gate matched, or when every matching Gate was rejected.
        return null;
    }

    /** Gate sound point: +2 in height (center of the passage volume). */
    private static Vector3d soundPos(Gate g) {
        Vector3d p = g.getTransform().getPosition();
        return new Vector3d(p.x, p.y + 2.0, p.z);
    }

    /** Exit point: {@code exitDistance} blocks in front of the DEST gate (snapped to 90°), +180° facing. */
    static Transform exitTransform(Gate dest, double exitDistance) {
        Vector3d p = dest.getTransform().getPosition();
        // Snap the dest yaw like on entry so the exit is perpendicular to the gate's face.
        float yaw = (float) (Math.round(dest.getTransform().getRotation().yaw() / (Math.PI / 2)) * (Math.PI / 2));
        double dx = Math.sin(yaw), dz = Math.cos(yaw); // front of the destination gate
        // Example: a destination at (10,64,10) with yaw 0 and exitDistance 3 gives an exit at
        // (10,64,13) with yaw π, which faces -Z, back toward the Gate.
        return new Transform(
                new Vector3d(p.x + dx * exitDistance, p.y, p.z + dz * exitDistance),
                new Rotation3f(0f, yaw + FACING_OFFSET, 0f));
    }
}
