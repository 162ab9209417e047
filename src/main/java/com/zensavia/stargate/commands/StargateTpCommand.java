/*
 * Teleports the sending player to a gate's stored transform. It looks the gate up by name, then
 * checks that the gate's world is loaded and that the gate has a transform. It then adds a
 * Teleport component to the player's entity. It never touches connections or DHDs, and it doesn't
 * compare the target world with the player's current one.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * tp <gate>
 * Quick-teleport the sender to a gate (no DHD needed, no wormhole effect).
 * Self-only — does not affect connections.
 */
public class StargateTpCommand extends StargateAdminPlayerCommand {

    private final RequiredArg<String> gateArg;

    public StargateTpCommand() {
        super("tp", "stargate.cmd.desc.tp");
        gateArg = withRequiredArg("gate", "stargate.cmd.arg.gate", ArgTypes.STRING);
    }

    @Override
    protected void run(@Nonnull CommandContext context,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull Ref<EntityStore> ref,
                       @Nonnull PlayerRef playerRef,
                       @Nonnull World world) {
        String input = gateArg.get(context);
        Gate gate = StargatePlugin.getRegistry().find(input);
        if (gate == null) {
            // The warning goes straight to the player through playerRef, not through a command
            // sink as in the other admin commands.
            Notify.warn(playerRef, "gate_unknown", "name", input);
            return;
        }
        World targetWorld = Universe.get().getWorld(gate.getWorld());
        // A missing transform is reported with the same "world_missing" message as an unloaded
        // world.
        if (targetWorld == null || gate.getTransform() == null) {
            Notify.warn(playerRef, "world_missing", "world", gate.getWorld());
            return;
        }
        // The teleport is requested by putting a Teleport component on the player's entity in the
        // given store. The target is the gate's exact transform, so it includes any rotation the
        // transform carries.
        store.putComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(targetWorld, gate.getTransform()));
        // The success message is sent right after the component is put, without waiting for
        // anything further.
        Notify.success(playerRef, "tp_ok", "name", gate.getName());
    }
}
