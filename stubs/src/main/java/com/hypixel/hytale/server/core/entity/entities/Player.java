/* Stand-in for the host's Player component (stubs/, not the real server): a player entity, its pages, HUDs and mount. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements CommandSender {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");

    private final PlayerRef playerRef;
    private final PageManager pageManager;
    private final HudManager hudManager = new HudManager();
    private volatile int mountEntityId;

    public Player(PlayerRef playerRef) {
        this.playerRef = playerRef;
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    /** Network id of the ridden mount, 0 when none. */
    public int getMountEntityId() {
        return mountEntityId;
    }

    public void setMountEntityId(int mountEntityId) {
        this.mountEntityId = mountEntityId;
    }

    @Override
    public void sendMessage(Message message) {
        playerRef.sendMessage(message);
    }

    @Override
    public boolean hasPermission(String node) {
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), node);
    }
}
