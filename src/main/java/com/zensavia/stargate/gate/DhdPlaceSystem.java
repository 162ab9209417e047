/*
 * Registers a DHD when a player places the DHD item, through DhdRegistry.add at the block's
 * center. The registry picks the nearest gate within the configured link radius that has no DHD.
 * On success the player is told which gate was linked. On either failure the placement event is
 * cancelled and the player warned. The center formula matches the break and use paths, so all
 * three find the same record.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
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
import com.zensavia.stargate.StargatePlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Registers a DHD when its block is placed; without this, a placed DHD stays unregistered
 * until it is used once.
 */
public class DhdPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    /**
     * Compared with the held item's id; placing any other item is ignored.
     */
    public static final String ITEM_ID = "Stargate_DHD";

    public DhdPlaceSystem() {
        super(PlaceBlockEvent.class);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return Player.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull PlaceBlockEvent event) {
        ItemStack item = event.getItemInHand();
        // Placements with no held item or with another item return before touching the registry.
        if (item == null || !ITEM_ID.equals(item.getItemId())) {
            return;
        }

        World world = store.getExternalData().getWorld();
        Vector3i pos = event.getTargetBlock();
        Vector3d center = new Vector3d(pos.x + 0.5, pos.y, pos.z + 0.5);
        double radius = StargatePlugin.settings().getDhdLinkRadius();

        // add is synchronized and checks and claims the gate under one lock, so two DHDs placed at
        // once cannot both claim the same free gate.
        DhdRegistry.AddOutcome outcome = StargatePlugin.getDhds()
                .add(world.getName(), new Transform(center, new Rotation3f(0f, 0f, 0f)), radius);

        // The PlayerRef may be absent; every notify is guarded, so a null only skips the message,
        // never the cancellation.
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());

        switch (outcome.result()) {
            case OK -> {
                if (playerRef != null) {
                    Notify.success(playerRef, "dhd_linked", "gate", outcome.dhd().getGateName());
                }
            }
            case NO_GATE_IN_RANGE -> {
                // A DHD without a gate is useless: undo the placement instead of leaving a dead block.
                event.setCancelled(true);
                if (playerRef != null) {
                    Notify.warn(playerRef, "dhd_no_gate", "radius", (int) radius);
                }
            }
            // Gates were in range but all had a DHD; add never takes a claimed gate, so the block
            // is refused.
            case GATE_ALREADY_LINKED -> {
                event.setCancelled(true);
                if (playerRef != null) {
                    Notify.warn(playerRef, "dhd_gates_taken");
                }
            }
        }
    }
}
