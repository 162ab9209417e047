/*
 * Groups DHD management under /stargate dhd. Its only subcommand is remove, which gets its admin
 * gating from its own base class.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/** {@code /stargate dhd ...}. */
public class StargateDhdCommand extends AbstractCommandCollection {

    public StargateDhdCommand() {
        super("dhd", "stargate.cmd.desc.dhd");
        addSubCommand(new DhdRemoveCommand());
    }
}
