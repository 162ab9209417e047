/* Stand-in for the host's ArgTypes (stubs/, not the real server): the built-in argument types. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = new ArgumentType<>(s -> s);

    private ArgTypes() {}
}
