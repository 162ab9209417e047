/* Stand-in for the host's NotificationStyle enum (stubs/, not the real server). */
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Default,
    Success,
    Warning,
    Danger
}
