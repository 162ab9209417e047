/* Stand-in for the host's AbstractCommandCollection (stubs/, not the real server): a command that only groups subcommands. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String descriptionKey) {
        super(name, descriptionKey);
    }

    @Override
    protected final void run(CommandContext context) {
    }
}
