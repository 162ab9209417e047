/* Stand-in for the host's MountedByComponent (stubs/, not the real server): the riders of a vehicle, read from their MountedComponent. */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public class MountedByComponent {
    private static final ComponentType<EntityStore, MountedByComponent> TYPE = new ComponentType<>("MountedByComponent");

    private final Ref<EntityStore> vehicle;

    public MountedByComponent(Ref<EntityStore> vehicle) {
        this.vehicle = vehicle;
    }

    public static ComponentType<EntityStore, MountedByComponent> getComponentType() {
        return TYPE;
    }

    public List<Ref<EntityStore>> getPassengers() {
        List<Ref<EntityStore>> riders = new ArrayList<>();
        for (Ref<EntityStore> r : vehicle.getStore().query(MountedComponent.getComponentType())) {
            if (r.getStore().getComponent(r, MountedComponent.getComponentType()).getMountedToEntity() == vehicle) riders.add(r);
        }
        return riders;
    }
}
