/* Stand-in for the host's SoundEvent asset (stubs/, not the real server): a sound event id. */
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>();

    private final String id;

    public SoundEvent(String id) {
        this.id = id;
    }

    public static AssetMap<SoundEvent> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
