/* Stand-in for the host's InteractiveCustomUIPage (stubs/, not the real server): a page whose bindings send data decoded by its codec. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventCodec) {
        super(playerRef, lifetime);
        this.eventCodec = eventCodec;
    }

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    @Override
    public final void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, BsonDocument data) {
        handleDataEvent(ref, store, eventCodec.decode(data));
    }
}
