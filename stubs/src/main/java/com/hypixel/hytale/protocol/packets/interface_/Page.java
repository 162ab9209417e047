/* Stand-in for the host's Page enum (stubs/, not the real server): built-in pages; None closes the open page. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None
}
