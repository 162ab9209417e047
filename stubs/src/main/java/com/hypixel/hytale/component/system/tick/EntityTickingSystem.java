/* Stand-in for the host's EntityTickingSystem (stubs/, not the real server): runs on each world tick for matching entities. */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityTickingSystem<ECS> {
    public abstract Query<ECS> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> buffer);
}
