/*
 * Removes one gate named by the admin. It first closes every connection involving the gate, then
 * drops the gate from the registry. It then unlinks DHDs that pointed at it, which leaves those
 * DHDs registered with no gate.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * remove <gate>
 * Removes the gate + all wormholes that touched it (DHDs are kept).
 */
public class StargateRemoveCommand extends StargateAdminCommand {

    private final RequiredArg<String> gateArg;

    public StargateRemoveCommand() {
        super("remove", "stargate.cmd.desc.remove");
        gateArg = withRequiredArg("gate", "stargate.cmd.arg.gate", ArgTypes.STRING);
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out) {
        String input = gateArg.get(context);
        // find() resolves the typed input to a registered gate. The gate's own name, not the raw
        // input, is used for every later step.
        Gate gate = StargatePlugin.getRegistry().find(input);
        if (gate == null) {
            out.warn("gate_unknown", "name", input);
            return;
        }
        String name = gate.getName();
        // Closing connections runs before the registry removal, so the connection manager never
        // holds a wormhole to a gate the registry no longer knows.
        StargatePlugin.getConnections().closeInvolving(name);        // close any active wormhole cleanly
        StargatePlugin.getRegistry().remove(name);
        // Unlink every DHD pointing at this gate.
        StargatePlugin.getDhds().unlinkGate(name);
        out.success("gate_removed", "name", name);
    }
}
