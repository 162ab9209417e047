/*
 * Removes the DHD record when a player breaks the block it stands on. A DHD matches if it is in
 * the same world and its stored position lies within 0.9 of the broken block's horizontal center,
 * the same rule DhdPageSupplier uses, so records made on placement or first use are found here. If
 * the DHD is linked to a gate the registry still knows, the breaker must pass that gate's edit
 * check; otherwise the break is cancelled and the record kept.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.Perms;
import com.zensavia.stargate.StargatePlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/** Removes a DHD when its block is broken in the world. */
public class DhdBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    public DhdBreakSystem() {
        super(BreakBlockEvent.class);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities with a Player component reach handle, so breaks not caused by players
        // never touch the registry.
        return Player.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
        World world = store.getExternalData().getWorld();
        Vector3i pos = event.getTargetBlock();
        // Example: block (10,64,-3) gives (10.5,64,-3.5), distance 0 from its own DHD. The next
        // block's center is 1.0 away, past the 0.9 limit, so neighbours never match.
        Vector3d center = new Vector3d(pos.x + 0.5, pos.y, pos.z + 0.5);
        for (Dhd d : StargatePlugin.getDhds().all()) {
            if (d.getTransform() != null && d.getWorld().equals(world.getName())
                    && d.getTransform().getPosition().distance(center) < 0.9) {
                // A linked DHD is tied to its gate's access: editing the gate means editing the DHD.
                Gate g = d.getGateName().isEmpty() ? null : StargatePlugin.getRegistry().get(d.getGateName());
                if (g != null) {
                    PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                    if (!Perms.canEdit(playerRef, g)) {
                        event.setCancelled(true);
                        if (playerRef != null) {
                            Notify.warn(playerRef, "edit_denied");
                        }
                        return;
                    }
                }
                // An unlinked DHD, or one whose gate name no longer resolves, is removed with no
                // permission check. remove saves the registry, and only the first matching DHD is
                // handled.
                StargatePlugin.getDhds().remove(d.getId());
                return;
            }
        }
    }
}
