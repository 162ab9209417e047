/* Stand-in for the host's AbstractCommand (stubs/, not the real server): a command with its arguments and subcommands; run() parses the words. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCommand {
    private final String name;
    private final String descriptionKey;
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private final List<FlagArg> flagArgs = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();

    protected AbstractCommand(String name, String descriptionKey) {
        this.name = name;
        this.descriptionKey = descriptionKey;
    }

    public String getName() {
        return name;
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String descriptionKey, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, descriptionKey, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected FlagArg withFlagArg(String name, String descriptionKey) {
        FlagArg arg = new FlagArg(name, descriptionKey);
        flagArgs.add(arg);
        return arg;
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName().toLowerCase(), command);
    }

    /** Runs the command on its words (after its own name); a missing word or unknown subcommand prints the usage. */
    public void dispatch(CommandSender sender, List<String> words, String path) {
        String here = path.isEmpty() ? "/" + name : path + " " + name;
        if (!subCommands.isEmpty()) {
            AbstractCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase());
            if (sub == null) {
                sender.sendMessage(Message.raw("Usage: " + here + " <" + String.join("|", subCommands.keySet()) + ">"));
                return;
            }
            sub.dispatch(sender, words.subList(1, words.size()), here);
            return;
        }
        Map<String, String> values = new HashMap<>();
        Set<String> flags = new HashSet<>();
        List<String> positional = new ArrayList<>();
        for (String w : words) {
            if (w.startsWith("--") && flagArgs.stream().anyMatch(f -> f.getName().equals(w.substring(2)))) flags.add(w.substring(2));
            else positional.add(w);
        }
        if (positional.size() < requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + here);
            for (RequiredArg<?> a : requiredArgs) usage.append(" <").append(a.getName()).append(">");
            for (FlagArg f : flagArgs) usage.append(" [--").append(f.getName()).append("]");
            sender.sendMessage(Message.raw(usage.toString()));
            return;
        }
        for (int i = 0; i < requiredArgs.size(); i++) values.put(requiredArgs.get(i).getName(), positional.get(i));
        run(new CommandContext(sender, values, flags));
    }

    protected abstract void run(CommandContext context);
}
