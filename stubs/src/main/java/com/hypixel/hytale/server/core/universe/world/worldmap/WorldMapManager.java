/* Stand-in for the host's WorldMapManager (stubs/, not the real server): the marker providers of a world's map. */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorldMapManager {
    /** Adds the markers a player sees on this world's map. */
    public interface MarkerProvider {
        void update(World world, Player player, MarkersCollector collector);
    }

    private final Map<String, MarkerProvider> providers = new ConcurrentHashMap<>();

    public void addMarkerProvider(String key, MarkerProvider provider) {
        providers.put(key, provider);
    }

    public Map<String, MarkerProvider> getMarkerProviders() {
        return providers;
    }
}
