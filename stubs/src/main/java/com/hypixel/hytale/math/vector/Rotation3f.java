/* Stand-in for the host's Rotation3f type (stubs/, not the real server): pitch, yaw and roll angles. */
package com.hypixel.hytale.math.vector;

/** Angles as the plug-in stores them (yaw in radians). */
public record Rotation3f(float pitch, float yaw, float roll) {
}
