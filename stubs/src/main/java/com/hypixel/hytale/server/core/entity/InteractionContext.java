/* Stand-in for the host's InteractionContext (stubs/, not the real server): who runs an interaction, and on which block. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final BlockPosition targetBlock;

    public InteractionContext(Ref<EntityStore> entity, BlockPosition targetBlock) {
        this.entity = entity;
        this.targetBlock = targetBlock;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public BlockPosition getTargetBlock() {
        return targetBlock;
    }
}
