/* Stand-in for the host's SoundUtil (stubs/, not the real server): plays a sound event at a point of the accessor's world. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.standin.Host;

public final class SoundUtil {
    private SoundUtil() {}

    public static void playSoundEvent3d(int index, SoundCategory category, double x, double y, double z,
                                        ComponentAccessor<EntityStore> accessor) {
        SoundEvent event = SoundEvent.getAssetMap().getAsset(index);
        Host.out("[sound " + accessor.getExternalData().getWorld().getName() + " " + event.getId() + " "
                + Host.xyz(x, y, z) + "]");
    }
}
