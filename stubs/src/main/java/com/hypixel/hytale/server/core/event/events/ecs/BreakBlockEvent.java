/* Stand-in for the host's BreakBlockEvent (stubs/, not the real server): a player breaks a block; cancelling it keeps the block. */
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class BreakBlockEvent {
    private final Vector3i targetBlock;
    private boolean cancelled;

    public BreakBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
