/* Stand-in for the host's CommandContext (stubs/, not the real server): the sender and the parsed words of one command run. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Map;
import java.util.Set;

public class CommandContext {
    private final CommandSender sender;
    private final Map<String, String> words;
    private final Set<String> flags;

    public CommandContext(CommandSender sender, Map<String, String> words, Set<String> flags) {
        this.sender = sender;
        this.words = words;
        this.flags = flags;
    }

    public CommandSender sender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public String word(String argument) {
        return words.get(argument);
    }

    public boolean hasFlag(String flag) {
        return flags.contains(flag);
    }
}
