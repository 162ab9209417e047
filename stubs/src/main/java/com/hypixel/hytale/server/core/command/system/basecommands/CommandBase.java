/* Stand-in for the host's CommandBase (stubs/, not the real server): a command any sender may run. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String descriptionKey) {
        super(name, descriptionKey);
    }

    @Override
    protected final void run(CommandContext context) {
        executeSync(context);
    }

    protected abstract void executeSync(CommandContext context);
}
