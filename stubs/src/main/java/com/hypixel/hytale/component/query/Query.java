/* Stand-in for the host's ECS Query (stubs/, not the real server): selects entities by their components. */
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS> {
    boolean test(Archetype<ECS> archetype);

    @SafeVarargs
    static <ECS> Query<ECS> or(Query<ECS>... queries) {
        return archetype -> {
            for (Query<ECS> q : queries) {
                if (q.test(archetype)) return true;
            }
            return false;
        };
    }
}
