/* Stand-in for the host's ComponentType (stubs/, not the real server): identifies one kind of component. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class ComponentType<ECS, T> implements Query<ECS> {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
