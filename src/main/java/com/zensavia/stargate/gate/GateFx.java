/*
 * Wraps the travel screen fade. Both the on/off flag and the lead time are read from the plugin
 * settings on every call rather than cached. travelFade passes the lead time to FadeHud.play only
 * when the flag is set.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Screen fade effect for gate travel, controlled by the plugin settings.
 */
public final class GateFx {

    private static final Logger LOG = Logger.getLogger("Stargate");

    private GateFx() {
    }

    public static boolean fadeEnabled() {
        return StargatePlugin.settings().isTravelFadeEnabled();
    }

    /**
     * The lead time in milliseconds handed to FadeHud.play, read fresh from settings each time.
     */
    public static long fadeLeadMillis() {
        return StargatePlugin.settings().getTravelFadeLeadMillis();
    }

    /**
     * Plays the travel fade for the player via {@link FadeHud#play}, using the
     * configured lead time. No-op when the fade is disabled in config.
     */
    public static void travelFade(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> player,
                                   @Nonnull World world) {
        // When the fade is disabled nothing is sent, and the player, store and world are left
        // untouched.
        if (!fadeEnabled()) return;
            FadeHud.play(store, player, world, fadeLeadMillis());
    }
}
