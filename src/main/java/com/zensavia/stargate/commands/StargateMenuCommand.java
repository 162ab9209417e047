/*
 * Opens a gate's dial page for the admin player who names it, as using that gate's DHD does. The
 * gate is resolved through the registry's find(); an unknown name is warned and nothing opens.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.GateListPage;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * menu <gate>
 * Opens the dial page of a gate without its DHD.
 */
public class StargateMenuCommand extends StargateAdminPlayerCommand {

    private final RequiredArg<String> gateArg;

    public StargateMenuCommand() {
        super("menu", "stargate.cmd.desc.menu");
        gateArg = withRequiredArg("gate", "stargate.cmd.arg.gate", ArgTypes.STRING);
    }

    @Override
    protected void run(@Nonnull CommandContext context,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull Ref<EntityStore> ref,
                       @Nonnull PlayerRef playerRef,
                       @Nonnull World world) {
        String input = gateArg.get(context);
        Gate gate = StargatePlugin.getRegistry().find(input);
        if (gate == null) {
            Notify.warn(playerRef, "gate_unknown", "name", input);
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, new GateListPage(playerRef, gate.getName()));
        }
    }
}
