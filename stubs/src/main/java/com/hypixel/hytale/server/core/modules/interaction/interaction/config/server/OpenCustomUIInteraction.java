/* Stand-in for the host's OpenCustomUIInteraction (stubs/, not the real server): opens the custom page whose supplier is registered under Page.Id. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenCustomUIInteraction extends Interaction {
    /** Supplies the page to open, or null to open nothing. */
    public interface CustomPageSupplier {
        CustomUIPage tryCreate(Ref<EntityStore> ref, ComponentAccessor<EntityStore> components,
                               PlayerRef playerRef, InteractionContext context);
    }

    private static final Map<String, CustomPageSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    /** The "Page" object of the asset: { "Id": ... }. */
    public static class PageRef {
        String id;
    }

    private static final BuilderCodec<PageRef> PAGE_CODEC = BuilderCodec.builder(PageRef.class, PageRef::new)
            .addField(new KeyedCodec<>("Id", Codec.STRING), (p, v) -> p.id = v, p -> p.id)
            .build();

    public static final BuilderCodec<OpenCustomUIInteraction> CODEC =
            BuilderCodec.builder(OpenCustomUIInteraction.class, OpenCustomUIInteraction::new)
                    .addField(new KeyedCodec<>("Page", PAGE_CODEC), (i, v) -> i.page = v, i -> i.page)
                    .build();

    private PageRef page;

    public static void registerCustomPageSupplier(JavaPlugin plugin, Class<?> type, String id, CustomPageSupplier supplier) {
        SUPPLIERS.put(id, supplier);
    }

    @Override
    public void run(InteractionContext context) {
        CustomPageSupplier supplier = page == null ? null : SUPPLIERS.get(page.id);
        if (supplier == null) return;
        Ref<EntityStore> ref = context.getEntity();
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        if (playerRef == null || player == null) return;
        CustomUIPage created = supplier.tryCreate(ref, ref.getStore(), playerRef, context);
        if (created != null) player.getPageManager().openCustomPage(ref, ref.getStore(), created);
    }
}
