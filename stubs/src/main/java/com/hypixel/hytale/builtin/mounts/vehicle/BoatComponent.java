/* Stand-in for the host's BoatComponent (stubs/, not the real server): marks a vehicle entity. */
package com.hypixel.hytale.builtin.mounts.vehicle;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class BoatComponent {
    private static final ComponentType<EntityStore, BoatComponent> TYPE = new ComponentType<>("BoatComponent");

    public static ComponentType<EntityStore, BoatComponent> getComponentType() {
        return TYPE;
    }
}
