/*
 * Lets an admin player open a connection between two named gates. Both names are resolved through
 * the registry, and the connection duration comes from the live settings. The dial goes through
 * the connection manager with the player's reference passed along. Any non-OK result is reported
 * to that player as an error; a successful dial sends nothing from this command.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.ConnectionManager;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * {@code /stargate dial <origin-gate> <destination-gate>} — dials a connection
 * between two gates.
 */
public class StargateDialCommand extends StargateAdminPlayerCommand {

    private final RequiredArg<String> originArg =
        this.withRequiredArg("origin", "stargate.cmd.arg.origin", ArgTypes.STRING);
    private final RequiredArg<String> destinationArg =
        this.withRequiredArg("destination", "stargate.cmd.arg.destination", ArgTypes.STRING);

    public StargateDialCommand() {
        super("dial", "stargate.cmd.desc.dial");
    }

    @Override
    protected void run(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        final Gate origin = StargatePlugin.getRegistry().find(this.originArg.get(context));
        final Gate destination = StargatePlugin.getRegistry().find(this.destinationArg.get(context));
        // An unresolved name falls back to the raw argument, so the command never stops early on
        // an unknown gate and the outcome is left to dial(). A resolved name uses the registry's
        // spelling.
        final String originName = origin != null ? origin.getName() : this.originArg.get(context);
        final String destinationName = destination != null ? destination.getName() : this.destinationArg.get(context);

        // Read at dial time, so a reloadSettings() that runs before this call changes the duration
        // of the next connection.
        final int seconds = StargatePlugin.settings().getConnectionDurationSeconds();
        final ConnectionManager.DialResult result = StargatePlugin.getConnections().dial(
                originName, destinationName, seconds, playerRef);

        if (result != ConnectionManager.DialResult.OK) {
            // The message key is built from the enum constant's name; a constant named X_Y, for
            // example, becomes "dial_failed_x_y". Locale.ROOT keeps the lowercasing independent of
            // the server's default locale.
            Notify.error(playerRef, "dial_failed_" + result.name().toLowerCase(java.util.Locale.ROOT));
        }
    }
}
