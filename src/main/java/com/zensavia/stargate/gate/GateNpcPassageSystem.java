/*
 * Runs the shared GatePassageSystem logic for NPC entities: it reports itself as not a player
 * system and queries entities that have the NPC component.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.Objects;

import javax.annotation.Nonnull;

/** Gate passage system for NPC entities. */
public class GateNpcPassageSystem extends GatePassageSystem {
    @Override
    protected boolean isPlayerSystem() {
        return false;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Objects.requireNonNull(NPCComponent.getComponentType());
    }
}
