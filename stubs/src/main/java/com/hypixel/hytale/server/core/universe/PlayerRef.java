/* Stand-in for the host's PlayerRef component (stubs/, not the real server): a connected player's identity, connection and entity. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private final Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(username);
        this.reference = reference;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void sendMessage(Message message) {
        packetHandler.write("chat", "", message.render());
    }
}
