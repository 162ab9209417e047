/* Stand-in for the host's MountedComponent (stubs/, not the real server): a rider's seat on a vehicle. */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3f;

public class MountedComponent {
    private static final ComponentType<EntityStore, MountedComponent> TYPE = new ComponentType<>("MountedComponent");

    private final Ref<EntityStore> mountedTo;
    private final int seatIndex;
    private final String anchorNodeName;
    private final Vector3f attachmentOffset;
    private final MovementControllerType movementControllerType;

    private MountedComponent(Ref<EntityStore> mountedTo, int seatIndex, String anchorNodeName,
                             Vector3f attachmentOffset, MovementControllerType type) {
        this.mountedTo = mountedTo;
        this.seatIndex = seatIndex;
        this.anchorNodeName = anchorNodeName;
        this.attachmentOffset = attachmentOffset;
        this.movementControllerType = type;
    }

    public static ComponentType<EntityStore, MountedComponent> getComponentType() {
        return TYPE;
    }

    public static MountedComponent forEntity(Ref<EntityStore> mountedTo, int seatIndex, String anchorNodeName,
                                             Vector3f attachmentOffset, MovementControllerType type) {
        return new MountedComponent(mountedTo, seatIndex, anchorNodeName, attachmentOffset, type);
    }

    public Ref<EntityStore> getMountedToEntity() {
        return mountedTo;
    }

    public int getSeatIndex() {
        return seatIndex;
    }

    public String getAnchorNodeName() {
        return anchorNodeName;
    }

    public Vector3f getAttachmentOffset() {
        return attachmentOffset;
    }

    public MovementControllerType getMovementControllerType() {
        return movementControllerType;
    }
}
