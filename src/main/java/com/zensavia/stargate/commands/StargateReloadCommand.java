/*
 * Reloads the plugin settings and tells the sender how many entries the reload fixed. Any
 * Throwable from the reload is logged with its stack trace and shown to the sender as an error
 * message with a reason. Nothing is thrown back to the command system.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Notify;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** reload — reload the plugin settings and report how many entries were fixed. */
public class StargateReloadCommand extends StargateAdminCommand {

    private static final Logger LOG = Logger.getLogger("Stargate");

    public StargateReloadCommand() {
        super("reload", "stargate.cmd.desc.reload");
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out) {
        try {
            // reloadSettings() returns the fix count, which is passed straight into the success
            // message.
            int fixed = StargatePlugin.reloadSettings();
            out.success("reload_ok", "fixed", fixed);
        } catch (Throwable t) {
            // Log the full stack trace, not just the exception's toString.
            LOG.log(Level.WARNING, "[Stargate] reload failed", t);
            // Fall back to the exception's toString when it carries no message.
            String reason = t.getMessage() != null ? t.getMessage() : t.toString();
            // Because the catch takes Throwable, errors as well as exceptions end up here rather
            // than escaping the command.
            out.error("reload_failed", "reason", reason);
        }
    }
}
