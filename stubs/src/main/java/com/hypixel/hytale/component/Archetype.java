/* Stand-in for the host's Archetype (stubs/, not the real server): the set of component types an entity holds. */
package com.hypixel.hytale.component;

import java.util.Set;

public final class Archetype<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    Archetype(Set<ComponentType<ECS, ?>> types) {
        this.types = types;
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }
}
