/* Stand-in for the host's EntityStoreRegistry (stubs/, not the real server): ECS systems that every world runs. */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.standin.Host;

public class EntityStoreRegistry {
    public void registerSystem(EntityEventSystem<EntityStore, ?> system) {
        Host.eventSystems().add(system);
    }

    public void registerSystem(EntityTickingSystem<EntityStore> system) {
        Host.tickingSystems().add(system);
    }
}
