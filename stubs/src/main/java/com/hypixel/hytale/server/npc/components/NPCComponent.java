/* Stand-in for the host's NPCComponent (stubs/, not the real server): marks an NPC entity. */
package com.hypixel.hytale.server.npc.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCComponent {
    private static final ComponentType<EntityStore, NPCComponent> TYPE = new ComponentType<>("NPCComponent");

    public static ComponentType<EntityStore, NPCComponent> getComponentType() {
        return TYPE;
    }
}
