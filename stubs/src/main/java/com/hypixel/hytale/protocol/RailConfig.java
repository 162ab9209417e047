/* Stand-in for the host's RailConfig packet type (stubs/, not the real server): the rail points of a block. */
package com.hypixel.hytale.protocol;

public class RailConfig {
    public RailPoint[] points;

    public RailConfig(RailPoint[] points) {
        this.points = points;
    }
}
