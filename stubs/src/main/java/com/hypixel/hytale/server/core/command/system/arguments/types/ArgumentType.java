/* Stand-in for the host's ArgumentType (stubs/, not the real server): parses one command word. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgumentType<T> {
    private final Function<String, T> parser;

    public ArgumentType(Function<String, T> parser) {
        this.parser = parser;
    }

    public T parse(String word) {
        return parser.apply(word);
    }
}
