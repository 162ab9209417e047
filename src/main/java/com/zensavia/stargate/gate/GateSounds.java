/*
 * Plays a named sound event in 3D at a world position; Gate travel uses it for departure and
 * arrival. On every call the id is looked up as an index in the SoundEvent asset map. Playback is
 * skipped when sounds are disabled in the settings, an unknown id is logged and skipped, and any
 * exception is caught and logged so callers never see a failure.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Gate 3D sounds — single point of playback, looked up by {@code SoundEvent} string id.
 */
public final class GateSounds {

    /** Travel sound — played at the origin Gate on departure and at the destination Gate on arrival. */
    public static final String PASSAGE = "Stargate_Gate_Passage";

    private static final Logger LOG = Logger.getLogger("Stargate");

    private GateSounds() { }

    /** Plays {@code soundEventId} in 3D at {@code position} through the given accessor. */
    public static void play(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull String soundEventId,
                            @Nonnull Vector3d position) {
        // Checked on every call, so a change to the setting applies to the next sound played.
        if (!StargatePlugin.settings().isSoundsEnabled()) return;
        try {
            int index = SoundEvent.getAssetMap().getIndex(soundEventId);
            // A negative index means the id is not in the asset map.
            if (index < 0) {
                LOG.log(Level.WARNING, "[Stargate] SoundEvent not found: {0}", soundEventId);
                return;
            }
            SoundUtil.playSoundEvent3d(index, SoundCategory.SFX,
                    position.x, position.y, position.z, accessor);
        } catch (Throwable t) {
            // Audio is non-essential — a problem must never break travel.
            LOG.log(Level.WARNING, "[Stargate] could not play sound {0} : {1}", new Object[]{soundEventId, t});
        }
    }
}
