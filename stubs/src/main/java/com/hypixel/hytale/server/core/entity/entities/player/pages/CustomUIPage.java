/* Stand-in for the host's CustomUIPage (stubs/, not the real server): a page shown to one player, built by the plug-in. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

public abstract class CustomUIPage {
    volatile PageManager manager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /** Data sent back by a binding of this page. */
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, BsonDocument data) {
    }

    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        PageManager m = manager;
        if (m != null) m.update(this, cmd, events);
    }
}
