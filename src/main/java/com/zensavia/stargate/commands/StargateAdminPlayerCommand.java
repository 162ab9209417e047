/*
 * Player-only counterpart of the admin command base. The framework supplies the executing player's
 * store, entity ref, PlayerRef and world. execute checks the player's admin node through the
 * permissions module and only then forwards all five values unchanged to run. Because execute is
 * final, every subclass passes through this check.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.Perms;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * Admin-gated variant of {@link AbstractPlayerCommand}: the player must hold
 * {@link Perms#ADMIN}. Use for admin commands that run as a player.
 */
public abstract class StargateAdminPlayerCommand extends AbstractPlayerCommand {

    protected StargateAdminPlayerCommand(String name, String descriptionKey) {
        super(name, descriptionKey);
    }

    @Override
    protected final void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        // Uses the PlayerRef overload, which asks the permissions module by UUID instead of
        // calling the sender's own hasPermission. The denial is sent straight to the player rather
        // than through a sink.
        if (!Perms.isAdmin(playerRef)) {
            Notify.error(playerRef, "no_permission");
            return;
        }
        run(context, store, ref, playerRef, world);
    }

    protected abstract void run(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    );
}
