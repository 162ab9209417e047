/*
 * Renames a registered gate after several checks. The old name must resolve, and the new name must
 * be 1 to 41 characters after unquoting. The gate must also not be in an active connection. The
 * registry performs the rename and reports an outcome. Only on success are DHD references moved to
 * the new name, so DHDs never point at a name that didn't take.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.GateNamePage;
import com.zensavia.stargate.gate.Notify;
import com.zensavia.stargate.gate.StargateRegistry;

import javax.annotation.Nonnull;

/**
 * rename <gate> <newName>
 */
public class StargateRenameCommand extends StargateAdminCommand {

    private final RequiredArg<String> oldArg;
    private final RequiredArg<String> newArg;

    public StargateRenameCommand() {
        super("rename", "stargate.cmd.desc.rename");
        oldArg = withRequiredArg("gate", "stargate.cmd.arg.gate", ArgTypes.STRING);
        newArg = withRequiredArg("newName", "stargate.cmd.arg.newname", ArgTypes.STRING);
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out) {
        String input     = oldArg.get(context);
        // Only the new name is unquoted. The old name is passed raw to find().
        String newName   = StargateRegistry.unquote(newArg.get(context));

        // The rename runs against the resolved gate's canonical name.
        Gate gate = StargatePlugin.getRegistry().find(input);
        if (gate == null) {
            out.warn("gate_unknown", "name", input);
            return;
        }
        // The length is checked after unquoting, so surrounding quotes don't count toward the
        // limit of 41.
        if (newName.isEmpty() || newName.length() > GateNamePage.MAX_LENGTH) {
            out.warn("name_invalid", "max", GateNamePage.MAX_LENGTH);
            return;
        }
        String oldName = gate.getName();

        // A gate in an active connection can't be renamed.
        if (StargatePlugin.getConnections().isBusy(oldName)) {
            out.warn("rename_busy");
            return;
        }

        switch (StargatePlugin.getRegistry().rename(oldName, newName)) {
            case OK -> {
                // Keep every DHD's reference to this gate aligned with the new name.
                StargatePlugin.getDhds().renameGate(oldName, newName);
                out.success("gate_renamed", "name", newName);
            }
            case NAME_TAKEN -> out.warn("name_taken");
            // NOT_FOUND can still occur here even though find() succeeded above, and it gets the
            // same warning as an unknown input.
            case NOT_FOUND -> out.warn("gate_unknown", "name", input);
            // Any other outcome ends the command without sending a message.
            default -> { }
        }
    }
}
