/* Stand-in for the host's MinecartComponent (stubs/, not the real server): marks a vehicle entity. */
package com.hypixel.hytale.builtin.mounts.vehicle;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MinecartComponent {
    private static final ComponentType<EntityStore, MinecartComponent> TYPE = new ComponentType<>("MinecartComponent");

    public static ComponentType<EntityStore, MinecartComponent> getComponentType() {
        return TYPE;
    }
}
