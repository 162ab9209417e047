/* Stand-in for the host's RotationTuple (stubs/, not the real server): a block placement rotation, here a yaw in quarter turns. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import org.joml.Vector3d;

public record RotationTuple(int index) {
    public static RotationTuple ofYawDegrees(int degrees) {
        return new RotationTuple(Math.floorMod(Math.round(degrees / 90f), 4));
    }

    /** Rotates a vector about Y: the front (0,0,1) turns to (sin yaw, 0, cos yaw). */
    public Vector3d rotatedVector(Vector3d v) {
        double yaw = Math.toRadians(index * 90.0);
        double s = Math.sin(yaw), c = Math.cos(yaw);
        return new Vector3d(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }
}
