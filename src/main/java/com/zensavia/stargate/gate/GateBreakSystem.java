/*
 * Reacts to block-break events fired for player entities. For each registered gate it looks for
 * one in the same world whose position lies within 0.9 of the broken block's bottom centre.
 * Without edit permission the break is cancelled and the player is warned. Otherwise the gate's
 * connections are closed, the gate is removed from the registry and its DHD links are dropped, and
 * only the first matching gate is handled.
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

/**
 * Handles a player breaking a gate block: without edit rights the
 * {@link BreakBlockEvent} is cancelled; otherwise the gate's connections are
 * closed, it is removed from the registry and unlinked from any DHD.
 */
public class GateBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    public GateBreakSystem() {
        super(BreakBlockEvent.class);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Limits the system to events whose entity has a Player component, so the PlayerRef read
        // below belongs to the breaking player.
        return Player.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                       @Nonnull BreakBlockEvent event) {
        World world = store.getExternalData().getWorld();
        Vector3i pos = event.getTargetBlock();
        // Uses the block's bottom centre. Example: a gate at (10.5, 64, 20.5) matches block (10,
        // 64, 20) at distance 0, but not block (11, 64, 20) at distance 1.
        Vector3d center = new Vector3d(pos.x + 0.5, pos.y, pos.z + 0.5);
        for (Gate g : StargatePlugin.getRegistry().all()) {
            if (g.getTransform() == null
                || !g.getWorld().equals(world.getName())
                || g.getTransform().getPosition().distance(center) >= 0.9) continue;

            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            // Checked per matching gate; a refusal returns immediately, so the event is cancelled
            // and no other gate is examined.
            if (!Perms.canEdit(playerRef, g)) {
                event.setCancelled(true);
                if (playerRef != null) Notify.warn(playerRef, "edit_denied");
                return;
            }
            String name = g.getName();
            // Connections are closed while the gate is still registered, before remove and the DHD
            // unlink run.
            StargatePlugin.getConnections().closeInvolving(name);
            StargatePlugin.getRegistry().remove(name);
            // Drop any DHD link to the removed gate.
            StargatePlugin.getDhds().unlinkGate(name);
            // Stops after the first gate in range, even if another gate also lies within 0.9.
            break;
        }
    }
}
