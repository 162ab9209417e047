/*
 * Admin subcommand that deletes a DHD by id. It looks the DHD up in the registry and warns when no
 * entry matches; otherwise it removes the DHD and confirms. The permission check runs in the base
 * class before run() is reached.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Dhd;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/** {@code /stargate dhd remove <id>}. */
public class DhdRemoveCommand extends StargateAdminCommand {

    private final RequiredArg<String> idArg =
        this.withRequiredArg("id", "stargate.cmd.arg.dhd", ArgTypes.STRING);

    public DhdRemoveCommand() {
        super("remove", "stargate.cmd.desc.dhd_remove");
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out) {
        final String id = this.idArg.get(context);
        final Dhd dhd = StargatePlugin.getDhds().get(id);
        if (dhd == null) {
            out.warn("dhd_not_found", "id", id);
            return;
        }
        // Removes by the id stored on the found DHD rather than the raw input, and echoes that
        // same id in the success message.
        StargatePlugin.getDhds().remove(dhd.getId());
        out.success("dhd_removed", "id", dhd.getId());
    }
}
