/* Stand-in for the host's MapMarker packet type (stubs/, not the real server): one marker on the world map. */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.math.vector.Transform;

public class MapMarker {
    public String id;
    public String name;
    public String markerImage;
    public Transform transform;
}
