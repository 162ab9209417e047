/* Stand-in for the host's MapMarkerBuilder (stubs/, not the real server): builds a map marker. */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;

public class MapMarkerBuilder {
    private final MapMarker marker = new MapMarker();

    public MapMarkerBuilder(String id, String image, Transform transform) {
        marker.id = id;
        marker.markerImage = image;
        marker.transform = transform;
    }

    public MapMarkerBuilder withCustomName(String name) {
        marker.name = name;
        return this;
    }

    public MapMarker build() {
        return marker;
    }
}
