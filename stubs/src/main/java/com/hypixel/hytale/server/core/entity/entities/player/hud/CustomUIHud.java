/* Stand-in for the host's CustomUIHud (stubs/, not the real server): a HUD layer shown to one player under a key. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class CustomUIHud {
    protected final PlayerRef playerRef;
    private final String key;
    volatile HudManager manager;

    protected CustomUIHud(PlayerRef playerRef, String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public abstract void build(UICommandBuilder cmd);

    protected void update(boolean clear, UICommandBuilder cmd) {
        HudManager m = manager;
        if (m != null) m.update(this, cmd);
    }
}
