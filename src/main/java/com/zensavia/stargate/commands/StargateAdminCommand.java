/*
 * Template for admin commands that either the console or a player may issue. executeSync builds
 * the output sink, rejects senders that fail the admin check, and only then calls the subclass's
 * run with that same sink. Because executeSync is final, subclasses cannot skip the check.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.zensavia.stargate.Perms;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * Base class for Stargate commands that are gated by {@link Perms#ADMIN}.
 * Subclasses describe their work via {@link #run(CommandContext, Notify.Sink)};
 * the permission check, the {@link Notify.Sink} construction, and the
 * "no permission" denial are handled here.
 *
 * <p>Admin commands that run as a player extend
 * {@link StargateAdminPlayerCommand} instead.
 */
public abstract class StargateAdminCommand extends CommandBase {

    protected StargateAdminCommand(String name, String descriptionKey) {
        super(name, descriptionKey);
    }

    @Override
    protected final void executeSync(@Nonnull CommandContext context) {
        // The sink is created before the check so the denial goes out through the same channel as
        // normal output.
        final Notify.Sink out = Notify.sink(context);
        if (!Perms.isAdmin(context.sender())) {
            out.error("no_permission");
            return;
        }
        run(context, out);
    }

    protected abstract void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out);
}
