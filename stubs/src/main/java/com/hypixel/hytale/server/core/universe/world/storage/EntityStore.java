/* Stand-in for the host's EntityStore (stubs/, not the real server): the entities of one world. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store = new Store<>(this);

    public EntityStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    /** Network ids are the refs' indexes here. */
    public Ref<EntityStore> getRefFromNetworkId(int networkId) {
        for (Ref<EntityStore> ref : store.query(a -> true)) {
            if (ref.getIndex() == networkId) return ref;
        }
        return null;
    }
}
