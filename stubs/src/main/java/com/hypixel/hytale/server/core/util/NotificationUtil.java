/* Stand-in for the host's NotificationUtil (stubs/, not the real server): sends a toast to a player's client. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

public final class NotificationUtil {
    private NotificationUtil() {}

    public static void sendNotification(PacketHandler handler, Message primary, Message secondary,
                                        String icon, ItemWithAllMetadata item, NotificationStyle style) {
        handler.write("toast", " " + style, primary.render() + " | " + (secondary == null ? "" : secondary.render()));
    }
}
