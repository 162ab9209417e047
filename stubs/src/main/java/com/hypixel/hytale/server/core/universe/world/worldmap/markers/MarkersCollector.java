/* Stand-in for the host's MarkersCollector (stubs/, not the real server): gathers the markers of one map update. */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;

import java.util.ArrayList;
import java.util.List;

public class MarkersCollector {
    private final List<MapMarker> markers = new ArrayList<>();

    public void add(MapMarker marker) {
        markers.add(marker);
    }

    public List<MapMarker> getMarkers() {
        return markers;
    }
}
