/* Stand-in for the host's UICommandBuilder (stubs/, not the real server): the append/set/clear commands a page or HUD sends to the client. */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    /** One command: op is append, appendInto, set or clear. */
    public record Command(String op, String selector, Object value) {
        @Override
        public String toString() {
            return switch (op) {
                case "append" -> "append " + value;
                case "appendInto" -> "append " + selector + " " + value;
                case "clear" -> "clear " + selector;
                default -> selector + "=" + (value instanceof Message m ? m.render() : String.valueOf(value));
            };
        }
    }

    private final List<Command> commands = new ArrayList<>();

    public List<Command> commands() {
        return commands;
    }

    public UICommandBuilder append(String document) {
        commands.add(new Command("append", null, document));
        return this;
    }

    public UICommandBuilder append(String selector, String document) {
        commands.add(new Command("appendInto", selector, document));
        return this;
    }

    public UICommandBuilder clear(String selector) {
        commands.add(new Command("clear", selector, null));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, Message value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, int value) {
        commands.add(new Command("set", selector, value));
        return this;
    }
}
