/* Stand-in for the host's HudManager (stubs/, not the real server): the custom HUDs a player has, by key, as the client would take them. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.standin.UiState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HudManager {
    private final Map<String, CustomUIHud> huds = new HashMap<>();
    private final Map<String, UiState> states = new HashMap<>();

    public synchronized CustomUIHud getCustomHud(String key) {
        return huds.get(key);
    }

    public synchronized void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        CustomUIHud old = huds.put(hud.getKey(), hud);
        if (old != null) old.manager = null;
        states.put(hud.getKey(), new UiState());
        hud.manager = this;
        UICommandBuilder cmd = new UICommandBuilder();
        hud.build(cmd);
        show(playerRef, hud, "add", cmd);
    }

    public synchronized void removeCustomHud(PlayerRef playerRef, String key) {
        CustomUIHud old = huds.remove(key);
        states.remove(key);
        if (old == null) return;
        old.manager = null;
        playerRef.getPacketHandler().write("hud", " " + key + " remove", "");
    }

    synchronized void update(CustomUIHud hud, UICommandBuilder cmd) {
        if (huds.get(hud.getKey()) != hud) return;
        show(hud.playerRef, hud, "update", cmd);
    }

    private void show(PlayerRef playerRef, CustomUIHud hud, String kind, UICommandBuilder cmd) {
        List<String> rendered = new ArrayList<>();
        String error = states.get(hud.getKey()).apply(cmd, null, rendered);
        if (error == null) {
            playerRef.getPacketHandler().write("hud", " " + hud.getKey() + " " + kind, UiState.join(rendered));
        } else {
            playerRef.getPacketHandler().write("ui-error", "", error);
            removeCustomHud(playerRef, hud.getKey());
        }
    }
}
