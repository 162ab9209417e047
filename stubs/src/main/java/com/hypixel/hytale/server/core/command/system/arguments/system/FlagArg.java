/* Stand-in for the host's FlagArg (stubs/, not the real server): an optional --name flag. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

public final class FlagArg {
    private final String name;
    private final String descriptionKey;

    public FlagArg(String name, String descriptionKey) {
        this.name = name;
        this.descriptionKey = descriptionKey;
    }

    public String getName() {
        return name;
    }

    public Boolean get(CommandContext context) {
        return context.hasFlag(name);
    }
}
