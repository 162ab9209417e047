/* Stand-in for the host's SoundCategory enum (stubs/, not the real server). */
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX
}
