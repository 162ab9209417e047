/*
 * Resolves a gate from the name the admin typed and shuts down any connection involving it, then
 * reports either success or that nothing was active.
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
 * {@code /stargate close <gate-name>} — force-shutdown any active connection
 * touching {@code <gate-name>}.
 */
public class StargateCloseCommand extends StargateAdminCommand {

    private final RequiredArg<String> gateArg =
        this.withRequiredArg("gate", "stargate.cmd.arg.gate", ArgTypes.STRING);

    public StargateCloseCommand() {
        super("close", "stargate.cmd.desc.close");
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out) {
        final String input = this.gateArg.get(context);
        // An unknown name stops here with a warning, so closeInvolving only ever receives the name
        // of a registered gate.
        final Gate gate = StargatePlugin.getRegistry().find(input);
        if (gate == null) {
            out.warn("gate_unknown", "name", input);
            return;
        }
        // Passes the registry's stored name rather than the raw input, so the connection lookup
        // uses the gate's canonical spelling. closeInvolving returns false when no connection
        // touched the gate.
        final boolean closed = StargatePlugin.getConnections().closeInvolving(gate.getName());
        if (closed) out.success("shutdown_ok");
        else        out.warn("shutdown_none");
    }
}
