/* Stand-in for the host's CommandRegistry (stubs/, not the real server): root commands. */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommand;
import com.hypixel.hytale.standin.Host;

public class CommandRegistry {
    public void registerCommand(AbstractCommand command) {
        Host.commands().put(command.getName().toLowerCase(), command);
    }
}
