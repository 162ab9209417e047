/* Stand-in for the host's PageManager (stubs/, not the real server): the one custom page a player has open, as the client would take it. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.standin.UiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonString;

public class PageManager {
    private final PlayerRef playerRef;
    private CustomUIPage current;
    private UiState ui;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        dismiss(ref, store);
        synchronized (this) {
            current = page;
            ui = new UiState();
            page.manager = this;
        }
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, cmd, events, store);
        show(page, "open", cmd, events);
    }

    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        if (page == Page.None) dismiss(ref, store);
    }

    void update(CustomUIPage page, UICommandBuilder cmd, UIEventBuilder events) {
        show(page, "update", cmd, events);
    }

    private void show(CustomUIPage page, String kind, UICommandBuilder cmd, UIEventBuilder events) {
        String error;
        synchronized (this) {
            if (current != page) return;
            List<String> rendered = new ArrayList<>();
            error = ui.apply(cmd, events, rendered);
            if (error == null) {
                playerRef.getPacketHandler().write("page", " " + kind, UiState.join(rendered));
                return;
            }
        }
        playerRef.getPacketHandler().write("ui-error", "", error);
        Ref<EntityStore> ref = playerRef.getReference();
        dismiss(ref, ref.getStore());
    }

    private void dismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        CustomUIPage old;
        synchronized (this) {
            old = current;
            current = null;
            if (old != null) old.manager = null;
        }
        if (old == null) return;
        playerRef.getPacketHandler().write("page", " close", "");
        old.onDismiss(ref, store);
    }

    /** Fires the binding of that type on the element, as the client does on a click or an edit. */
    public boolean fire(CustomUIEventBindingType type, String selector, String typedValue) {
        CustomUIPage page;
        BsonDocument data = new BsonDocument();
        synchronized (this) {
            page = current;
            if (page == null || !ui.declares(selector)) return false;
            if (typedValue != null) ui.setValue(selector + ".Value", typedValue);
            UIEventBuilder.Binding binding = ui.binding(type, selector);
            if (binding == null) return typedValue != null;
            for (Map.Entry<String, String> e : binding.data().entries().entrySet()) {
                String value = e.getKey().startsWith("@") ? ui.value(e.getValue()) : e.getValue();
                if (value != null) data.put(e.getKey(), new BsonString(value));
            }
        }
        Ref<EntityStore> ref = playerRef.getReference();
        page.handleEvent(ref, ref.getStore(), data);
        return true;
    }

    public void close() {
        Ref<EntityStore> ref = playerRef.getReference();
        dismiss(ref, ref.getStore());
    }
}
