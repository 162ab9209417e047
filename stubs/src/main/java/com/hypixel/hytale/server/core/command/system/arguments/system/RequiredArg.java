/* Stand-in for the host's RequiredArg (stubs/, not the real server): a positional argument that must be given. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public final class RequiredArg<T> {
    private final String name;
    private final String descriptionKey;
    private final ArgumentType<T> type;

    public RequiredArg(String name, String descriptionKey, ArgumentType<T> type) {
        this.name = name;
        this.descriptionKey = descriptionKey;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public T get(CommandContext context) {
        return type.parse(context.word(name));
    }
}
