/* Stand-in for the host's EntityEventSystem (stubs/, not the real server): handles one event type for matching entities. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityEventSystem<ECS, E> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() {
        return eventType;
    }

    public abstract Query<ECS> getQuery();

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> buffer, E event);
}
