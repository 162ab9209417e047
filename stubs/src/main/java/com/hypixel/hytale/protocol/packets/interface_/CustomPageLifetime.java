/* Stand-in for the host's CustomPageLifetime enum (stubs/, not the real server). */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
