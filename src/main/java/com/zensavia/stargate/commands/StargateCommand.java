/*
 * Root of the command tree, registering each subcommand under /stargate, including the nested dhd
 * collection. Permission checks live in the subcommands themselves, not here; info, for one,
 * performs none.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/**
 * Parent command {@code /stargate}.
 */
public class StargateCommand extends AbstractCommandCollection {

    public StargateCommand() {
        super("stargate", "stargate.cmd.desc.root");
        addSubCommand(new StargateListCommand());
        addSubCommand(new StargateInfoCommand());
        addSubCommand(new StargateRemoveCommand());
        addSubCommand(new StargateRenameCommand());
        addSubCommand(new StargateTpCommand());
        addSubCommand(new StargateDialCommand());
        addSubCommand(new StargateCloseCommand());
        addSubCommand(new StargateMenuCommand());
        addSubCommand(new StargatePurgeCommand());
        addSubCommand(new StargateReloadCommand());
        addSubCommand(new StargateDhdCommand());
    }
}
