/* Stand-in for the host's PacketHandler (stubs/, not the real server): a player's connection; here it writes what the client would be shown. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.standin.Host;

public class PacketHandler {
    private final String username;

    public PacketHandler(String username) {
        this.username = username;
    }

    /** Writes "[kind username extra] text", extra being empty or starting with a space. */
    public void write(String kind, String extra, String text) {
        Host.out("[" + kind + " " + username + extra + "] " + text);
    }
}
