/* Stand-in for the host's BlockOperations (stubs/, not the real server): writes a block's state variant. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockOperations {
    private BlockOperations() {}

    public static void setBlockInteractionState(ChunkStore chunkStore, Ref<ChunkStore> sectionRef, int x, int y, int z,
                                                BlockType variant, String state, boolean notify) {
        BlockSection section = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        chunkStore.getWorld().setBlock(x, y, z, variant.getId(), section.getRotationIndex(x, y, z));
    }
}
