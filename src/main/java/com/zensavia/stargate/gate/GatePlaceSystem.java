/*
 * Handles block placement by players and acts only when the item in hand is the Gate item. It
 * first removes nearby registry entries whose Gate block is gone. It then enforces the per-player
 * limit, picks the lowest free name gateN, derives the yaw from the placement rotation and asks
 * the registry to add the Gate. Only an OK result keeps the placement: it links a free DHD within
 * range, notifies the player and opens a page on the world thread where the player can rename the
 * new Gate. Every other result cancels the event and, when there is a player, sends a warning.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.Perms;
import com.zensavia.stargate.StargatePlugin;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Registers a Gate when the {@link #ITEM_ID} item is placed.
 *
 * <p>Adds the Gate to the {@link StargateRegistry} (refused → placement cancelled),
 * stores position/yaw, generates a free name, notifies the player and opens the naming page.
 */
public class GatePlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    /**
     * Compared with equals against the held item's id, so the match is exact and case-sensitive.
     */
    public static final String ITEM_ID = "Stargate_Gate";

    public GatePlaceSystem() {
        super(PlaceBlockEvent.class);
    }

    /** Only player entities trigger the system. */
    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return Player.getComponentType();
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> buffer,
                       @Nonnull PlaceBlockEvent event) {
        // Filtre tôt : la plupart des PlaceBlockEvent (torches, blocs…) ne nous concernent pas.
        ItemStack item = event.getItemInHand();
        if (item == null || !ITEM_ID.equals(item.getItemId())) return;

        World world = store.getExternalData().getWorld();
        Vector3i pos = event.getTargetBlock();
        // X and Z are centred on the block (+0.5) while Y stays at the block's bottom, the base
        // that the passage volume is measured from.
        Vector3d center = new Vector3d(pos.x + 0.5, pos.y, pos.z + 0.5);

        PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
        String creator = playerRef != null ? playerRef.getUsername() : "?";
        // Without a PlayerRef the creator is "?" and the owner UUID is empty; the limit check, the
        // notifications and the naming page are then skipped.
        String ownerUuid = playerRef != null ? playerRef.getUuid().toString() : "";

        StargateRegistry registry = StargatePlugin.getRegistry();

        // Remove nearby registered Gates whose block is gone before checking limits and distance.
        purgeStaleGates(world, center, StargatePlugin.settings().getMinGateDistance());
        // Per-player Gate limit (0 = unlimited); admins are exempt. Placement cancelled
        // if the limit is already reached.
        int maxGates = StargatePlugin.settings().getMaxGatesPerPlayer();
        // A null PlayerRef or a limit of 0 bypasses the check entirely. Both the UUID and the
        // username are passed to the registry for counting.
        if (playerRef != null && maxGates > 0 && !Perms.isAdmin(playerRef)
                && registry.countOwnedBy(playerRef.getUuid(), playerRef.getUsername()) >= maxGates) {
            event.setCancelled(true);
            Notify.warn(playerRef, "max_gates", "max", maxGates);
            return;
        }

        // Generate the first unused automatic name.
        int i = 1;
        while (registry.get("gate" + i) != null) i++;
        // Example: with gate1 and gate3 registered, the loop stops at i=2 and the new Gate is
        // named gate2, so freed names are reused.
        String name = "gate" + i;

        // World yaw = atan2 of the X/Z components of the rotated model front (+Z).
        Vector3d dir = event.getRotation().rotatedVector(new Vector3d(0, 0, 1));
        // atan2(x, z) matches the sin/cos convention in GatePassageSystem: a front of (0,0,1)
        // gives yaw 0 and a front of (1,0,0) gives π/2.
        float yaw = (float) Math.atan2(dir.x, dir.z);

        Gate gate = new Gate(name, world.getName(), creator, ownerUuid,
                new Transform(center, new Rotation3f(0f, yaw, 0f)));
        // The name search above and add are separate calls, so NAME_TAKEN can still come back from
        // add.
        double minDistance = StargatePlugin.settings().getMinGateDistance();
        StargateRegistry.AddResult result = registry.add(gate, minDistance,
                StargatePlugin.settings().isOneGatePerChunk());

        switch (result) {
            case OK -> {
                // Link a free DHD within the configured radius, if any.
                double linkRadius = StargatePlugin.settings().getDhdLinkRadius();
                // A null result means no free DHD was found within linkRadius.
                Dhd linked = StargatePlugin.getDhds().linkFreeDhdTo(gate, linkRadius);
                if (playerRef != null) {
                    if (linked != null) {
                        Notify.success(playerRef, "gate_created_linked", "name", name, "dhd", linked.getId());
                    } else {
                        Notify.success(playerRef, "gate_created", "name", name);
                    }
                    // The ref is taken from the chunk now, before the page opening is deferred to
                    // the world thread.
                    openNamePage(world, chunk.getReferenceTo(index), playerRef, name);
                }
            }
            case TOO_CLOSE -> {
                // Too close to another Gate → placement cancelled
                event.setCancelled(true);
                if (playerRef != null) {
                    // minDistance is truncated to int for the message, so a distance of 9.9 is
                    // shown as 9.
                    Notify.warn(playerRef, "too_close",
                            "distance", (int) minDistance);
                }
            }
            case SAME_CHUNK -> {
                // Another Gate already in this chunk → placement cancelled
                event.setCancelled(true);
                if (playerRef != null) {
                    Notify.warn(playerRef, "same_chunk");
                }
            }
            case NAME_TAKEN -> {
                // Generated name already taken → placement cancelled
                event.setCancelled(true);
                if (playerRef != null) {
                    Notify.warn(playerRef, "name_taken_retry");
                }
            }
        }
    }

    /**
     * Removes from the {@link StargateRegistry} the Gates of this world near {@code center}
     * (within max({@code minDistance}, 48) blocks) whose gate block is definitely missing
     * ("ghost" Gates). Gates whose block state is unknown are kept. Their connections are
     * closed and their DHDs unlinked first.
     */
    private static void purgeStaleGates(World world, Vector3d center, double minDistance) {
        StargateRegistry registry = StargatePlugin.getRegistry();
        // Example: with minDistance 10 the purge still covers 48 blocks, and only larger minimums
        // widen it.
        double radius = Math.max(minDistance, 48.0);
        // Iterates over a copy because registry.remove is called inside the loop.
        for (Gate g : new ArrayList<>(registry.all())) {
            if (g.getTransform() == null || !g.getWorld().equals(world.getName())) continue;
            // The distance is measured in 3D, so the height difference counts toward the radius.
            if (g.getTransform().getPosition().distance(center) > radius) continue;
            // Only an explicit FALSE removes the Gate; TRUE and null (state unknown) both keep it.
            if (!Boolean.FALSE.equals(GateAnimations.isGateBlockPresent(world, g))) continue;
            world.getLogger().at(Level.INFO).log(
                    "[Stargate] Ghost Gate removed from the registry (block missing): %s",
                    g.getName());
            // Connections and DHD links are released before the registry entry is removed, so none
            // of them keeps referring to a removed name.
            StargatePlugin.getConnections().closeInvolving(g.getName());
            StargatePlugin.getDhds().unlinkGate(g.getName());
            registry.remove(g.getName());
        }
    }

    /** Defers the page opening to the world thread. */
    private void openNamePage(World world, Ref<EntityStore> ref, PlayerRef playerRef, String autoName) {
        // Runs later on the world thread, where a missing Player component ends the task without
        // opening anything.
        world.execute(() -> {
            Store<EntityStore> st = ref.getStore();
            Player player = st.getComponent(ref, Player.getComponentType());
            if (player == null) return;

            player.getPageManager().openCustomPage(ref, st, new GateNamePage(playerRef, autoName, newName -> {
                // The refusal note of each RenameResult branch is returned to the page;
                // null = success. The DHDs follow the new name.
                StargateRegistry.RenameResult result = StargatePlugin.getRegistry().rename(autoName, newName);
                return switch (result) {
                    case OK -> {
                        // DHDs are renamed only after the registry accepts the new name, so both
                        // stay keyed on the same string.
                        StargatePlugin.getDhds().renameGate(autoName, newName);
                        yield null;
                    }
                    case NAME_TAKEN -> Notify.note("name_taken");
                    case NOT_FOUND -> Notify.note("gate_not_found_detail",
                            "name", autoName,
                            "gates", StargatePlugin.getRegistry().all().stream()
                                    .map(Gate::getName)
                                    .collect(Collectors.joining(", ")));
                };
            }));
        });
    }
}
