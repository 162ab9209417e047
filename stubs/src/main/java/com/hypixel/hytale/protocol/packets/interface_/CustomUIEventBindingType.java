/* Stand-in for the host's CustomUIEventBindingType enum (stubs/, not the real server): what a UI binding listens to. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
