/*
 * Prompts for a gate name and hands the result to a callback supplied by the caller. build fills
 * the input with the current name and binds Save to send the input's value under @Name.
 * handleDataEvent trims and checks the length, calls onSave only when the name changed, and closes
 * the page unless validation fails or the callback returns a note.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Function;

import javax.annotation.Nonnull;

/** Gate name prompt: title, subtitle, name input and a save button. Pre-filled with the current name; the
 * save button sends the value via {@code @Name}. */
public class GateNamePage extends InteractiveCustomUIPage<GateNamePage.NameEvent> {

    /**
     * An inclusive limit on the trimmed String.length: 41 characters pass and 42 are rejected.
     */
    public static final int MAX_LENGTH = 41;

    private final PlayerRef playerRef;
    private final String currentName;
    /**
     * Returns null for success; a non-null note is shown as a warning and the page stays open so
     * the player can retry.
     */
    private final Function<String, Notify.Note> onSave;

    public GateNamePage(
            @Nonnull PlayerRef playerRef, @Nonnull String currentName, @Nonnull Function<String, Notify.Note> onSave) {
        super(playerRef, CustomPageLifetime.CanDismiss, NameEvent.CODEC);
        this.playerRef = playerRef;
        this.currentName = currentName;
        this.onSave = onSave;
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder cmd,
            @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store) {
        cmd.append("Pages/StargateNamePage.ui");
        cmd.set("#TitleLabel.Text", Message.translation("stargate.ui.title"));
        cmd.set("#Subtitle.Text", Message.translation("stargate.ui.name.subtitle"));
        cmd.set("#SaveButton.Text", Message.translation("stargate.ui.name.save"));
        // Pre-filling with the current name means saving without edits only closes the page.
        cmd.set("#NameInput.Value", currentName);

        events.addEventBinding(
                CustomUIEventBindingType.Activating, "#SaveButton", EventData.of("@Name", "#NameInput.Value"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull NameEvent data) {
        // A missing value counts as empty and fails validation; "  Abc  " becomes "Abc".
        String name = data.name == null ? "" : data.name.trim();
        if (name.isEmpty() || name.length() > MAX_LENGTH) {
            Notify.warn(playerRef, "name_invalid", "max", MAX_LENGTH);
            return;
        }
        // Exact, case-sensitive comparison, so a change only in letter case still calls onSave. An
        // unchanged name skips both the callback and the success message.
        if (!name.equals(currentName)) {
            Notify.Note error = onSave.apply(name);
            if (error != null) {
                Notify.warn(playerRef, error);
                return;
            }
            Notify.success(playerRef, "gate_renamed", "name", name);
        }
        // Reached on success or for an unchanged name; a missing Player component leaves the page
        // open.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().setPage(ref, store, Page.None);
        }
    }

    public static class NameEvent {
        public static final BuilderCodec<NameEvent> CODEC = BuilderCodec.builder(NameEvent.class, NameEvent::new)
                .append(new KeyedCodec<>("@Name", Codec.STRING), (e, s) -> e.name = s, e -> e.name)
                .add()
                .build();

        String name;
    }
}
