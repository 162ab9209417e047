/* Stand-in for the host's NPCMountComponent (stubs/, not the real server): an NPC that a player can ride; the owner is its rider. */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCMountComponent {
    private static final ComponentType<EntityStore, NPCMountComponent> TYPE = new ComponentType<>("NPCMountComponent");

    private volatile PlayerRef ownerPlayerRef;

    public static ComponentType<EntityStore, NPCMountComponent> getComponentType() {
        return TYPE;
    }

    public PlayerRef getOwnerPlayerRef() {
        return ownerPlayerRef;
    }

    public void setOwnerPlayerRef(PlayerRef ownerPlayerRef) {
        this.ownerPlayerRef = ownerPlayerRef;
    }
}
