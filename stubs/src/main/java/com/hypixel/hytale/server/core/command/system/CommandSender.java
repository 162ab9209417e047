/* Stand-in for the host's CommandSender (stubs/, not the real server): who runs a command. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);

    boolean hasPermission(String node);
}
