/* Stand-in for the host's RailPoint packet type (stubs/, not the real server): one point of a rail, as an offset inside its block. */
package com.hypixel.hytale.protocol;

import org.joml.Vector3f;

public class RailPoint {
    public Vector3f point;

    public RailPoint(Vector3f point) {
        this.point = point;
    }
}
