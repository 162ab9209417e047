/* Stand-in for the host's Teleport component (stubs/, not the real server): a pending move, applied by the world at the end of its tick. */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>("Teleport");

    private final World world;
    private final Transform transform;
    private final boolean resetVelocity;

    private Teleport(World world, Transform transform, boolean resetVelocity) {
        this.world = world;
        this.transform = transform;
        this.resetVelocity = resetVelocity;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public static Teleport createForPlayer(World world, Transform transform) {
        return new Teleport(world, transform, true);
    }

    public Teleport withoutVelocityReset() {
        return new Teleport(world, transform, false);
    }

    public World getWorld() {
        return world;
    }

    public Transform getTransform() {
        return transform;
    }
}
