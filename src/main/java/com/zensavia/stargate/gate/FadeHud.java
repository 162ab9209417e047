/*
 * Plays a timed full-screen fade for one player through a custom HUD with five white and five
 * layer overlays. play adds a fresh HUD, whose build turns every white overlay on, then schedules
 * show calls on the world. Layers appear one per step over roughly leadMillis and stay for a hold.
 * They then vanish one per step, the white overlays vanish the same way, and a last task removes
 * the HUD. Every scheduled task checks the entity ref and swallows errors. The removal only acts
 * if the HUD is still this instance.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Full-screen fade overlay played around a Stargate transition: layer overlays appear one by
 * one, hold briefly, then the layer and white overlays clear one at a time before the HUD is
 * removed.
 */
public final class FadeHud extends CustomUIHud {

    private static final Logger LOG = Logger.getLogger("Stargate");

    private static final String HUD_KEY = "stargate_fade";
    private static final String UI_FILE = "Hud/StargateFade.ui";
    /**
     * Ids 1..LAYERS are addressed by name as #WhiteN and #LayerN, so this must match the elements
     * in the UI file.
     */
    private static final int LAYERS = 5;
    private static final long WHITE_HOLD_MILLIS = 100L;
    private static final long HOLD_MILLIS = 150L;
    private static final long OUT_STEP_MILLIS = 60L;

    private FadeHud(PlayerRef playerRef) {
        super(playerRef, HUD_KEY);
    }

    @Override
    public void build(UICommandBuilder cmd) {
        // Turning all white overlays on at build time gives the immediate white screen before any
        // scheduled step runs.
        cmd.append(UI_FILE);
        // All white overlays start visible.
        for (int i = 1; i <= LAYERS; i++) {
            cmd.set("#White" + i + ".Visible", true);
        }
    }

    /**
     * @param nb number of visible layer overlays (0 = none)
     * @param nw number of visible white overlays (0 = none)
     */
    private void show(int nb, int nw) {
        UICommandBuilder cmd = new UICommandBuilder();
        for (int i = 1; i <= LAYERS; i++) {
            // Overlay i is visible when i is at most the count: count 3 shows 1..3 and hides 4..5.
            // Every overlay is set on each call, so a step never depends on the one before.
            cmd.set("#White" + i + ".Visible", i <= nw);
            cmd.set("#Layer" + i + ".Visible", i <= nb);
        }
        update(false, cmd);
    }

    /**
     * Plays the fade for the player: layers build up over {@code leadMillis}, hold briefly, then
     * clear one at a time, and the HUD is removed at the end. Replaces any existing fade HUD.
     * Steps are scheduled on {@code world}; any failure is logged and swallowed.
     */
    public static void play(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull World world, long leadMillis) {
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (player == null || playerRef == null) {
                return;
            }
            HudManager hudManager = player.getHudManager();
            // An older fade is removed first so the new one starts from a fully white build.
            if (hudManager.getCustomHud(HUD_KEY) != null) {
                hudManager.removeCustomHud(playerRef, HUD_KEY);
            }
            FadeHud hud = new FadeHud(playerRef);
            hudManager.addCustomHud(playerRef, hud);

            // Fade in: after a short white hold, one more layer per step until all are shown.
            long whiteHold = Math.min(WHITE_HOLD_MILLIS, leadMillis / 4);
            // Example: leadMillis 1200 gives whiteHold min(100, 300) = 100 and inStep (1200-100)/6
            // = 183, so layers 1..5 appear at 283, 466, 649, 832 and 1015 ms. Dividing by LAYERS+1
            // leaves one step of slack before leadMillis. With leadMillis 40, whiteHold is 10 and
            // inStep is raised from 5 to the 20 floor.
            long inStep = Math.max(20L, (leadMillis - whiteHold) / (LAYERS + 1));
            for (int k = 1; k <= LAYERS; k++) {
                final int n = k;
                Tasks.afterOn(world, () -> step(ref, hud, n, LAYERS), whiteHold + inStep * k, TimeUnit.MILLISECONDS);
            }
            // Fade out: first the layers go one by one, then the white overlays.
            long outStart = leadMillis + HOLD_MILLIS;
            // Example with leadMillis 1200: outStart is 1350. Layers drop to 4..0 at 1410..1650,
            // white overlays drop to 4..0 at 1710..1950, and the HUD is removed at 1350 + 60*11 =
            // 2010, one step after the last.
            long outPhase = OUT_STEP_MILLIS * (2 * LAYERS + 1);
            for (int k = 1; k <= LAYERS; k++) {
                // n counts down 4..0 and drives both tasks: the first keeps all whites with n
                // layers, the second runs after layers reach 0 and keeps n whites.
                final int n = LAYERS - k;
                Tasks.afterOn(world, () -> step(ref, hud, n, LAYERS), outStart + OUT_STEP_MILLIS * k, TimeUnit.MILLISECONDS);
                Tasks.afterOn(world, () -> step(ref, hud, 0, n), outStart + OUT_STEP_MILLIS * (LAYERS + k), TimeUnit.MILLISECONDS);
            }
            // Remove the HUD once the last step has run.
            Tasks.afterOn(world, () -> remove(ref, playerRef, hud), outStart + outPhase, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            // A failure here is only logged; tasks already scheduled still run and stop on their
            // own checks.
            LOG.log(Level.WARNING, "[Stargate] transition fade failed: {0}", t.toString());
        }
    }

    private static void step(Ref<EntityStore> ref, FadeHud hud, int nb, int nw) {
        try {
            // The ref turns invalid once the entity is gone, so later steps do nothing.
            if (ref.isValid()) {
                hud.show(nb, nw);
            }
        } catch (Throwable ignored) {
            // The player may have changed worlds/disconnected: the scheduled steps bail out quietly.
        }
    }

    /**
     * Removes the HUD only if it is still the one we set up (an interrupted/replaced fade has
     * already been overwritten by another HUD: removing it would kill that other feedback).
     */
    private static void remove(Ref<EntityStore> ref, PlayerRef playerRef, FadeHud hud) {
        try {
            if (!ref.isValid()) {
                return;
            }
            Player player = ref.getStore().getComponent(ref, Player.getComponentType());
            if (player == null) {
                return;
            }
            HudManager hudManager = player.getHudManager();
            // Compared by reference: a newer FadeHud registered under the same key is left in
            // place.
            if (hudManager.getCustomHud(HUD_KEY) != hud) {
                return;
            }
            hudManager.removeCustomHud(playerRef, HUD_KEY);
        } catch (Throwable ignored) {
        }
    }
}
