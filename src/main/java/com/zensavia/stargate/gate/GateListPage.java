/*
 * Shows a dial-out page for one origin gate, listing every other gate with its free or busy state.
 * build lays out labels and button bindings, then buildList and applyButtonStates fill in the rows
 * and button states; refresh reruns those two helpers for every later update. Clicks and search
 * text arrive in handleDataEvent, which either updates the selected and searchQuery state and
 * redraws, or dials, shuts down, or opens GateNamePage with renameGate as its callback. One
 * listener is registered with the connection and registry objects in build and removed in
 * onDismiss, and the open flag turns late callbacks into no-ops.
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
import com.zensavia.stargate.Perms;
import com.zensavia.stargate.StargatePlugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Dialer custom page for a gate. Lists all other gates together with whether they are busy, and offers
 * Dial, Shutdown (enabled only while this gate holds an outgoing connection) and Settings (rename).
 * Connection and registry changes push live updates.
 */
public class GateListPage extends InteractiveCustomUIPage<GateListPage.GateEvent> {

    private final PlayerRef playerRef;
    private String originGate; // mutable: follows a rename so the Settings rename keeps targeting the right gate

    public GateListPage(@Nonnull PlayerRef playerRef, @Nonnull String originGate) {
        super(playerRef, CustomPageLifetime.CanDismiss, GateEvent.CODEC);
        this.playerRef = playerRef;
        this.originGate = originGate;
    }

    /**
     * Compared case-insensitively against gate names in buildList; while it is null, Dial only
     * warns and the page stays open.
     */
    private String selected = null; // currently highlighted destination, set by clicking a row
    /**
     * An empty string turns filtering off; handleDataEvent trims and lowercases it before storing,
     * so buildList can match with a plain contains.
     */
    private String searchQuery = ""; // live search filter, lowercased for matching

    /** Rebuild the destination list into the page's {@code #GateList} container. */
    private void buildList(UICommandBuilder cmd, UIEventBuilder events) {
        // Clearing first keeps row indexes starting at 0, so the selectors built below match the
        // rows appended on this pass instead of rows left over from an earlier refresh.
        cmd.clear("#GateList");

        List<Gate> others = new ArrayList<>();
        for (Gate g : StargatePlugin.getRegistry().all()) {
            // The origin gate is skipped by a case-insensitive match, so it never appears as its
            // own destination.
            if (g.getName().equalsIgnoreCase(originGate)) {
                continue;
            }
            // Substring match on the lowercased name: a query of "ab" keeps a gate named "Abydos",
            // because "abydos" contains "ab".
            if (!searchQuery.isEmpty()
                    && !g.getName().toLowerCase(Locale.ROOT).contains(searchQuery)) {
                continue; // doesn't match the live search filter
            }
            others.add(g);
        }
        // Free gates first, then by name
        others.sort(Comparator
                .comparing((Gate g
                ) -> StargatePlugin.getConnections().isBusy(g.getName()))
                .thenComparing(Gate::getName, String.CASE_INSENSITIVE_ORDER));

        // Rows are appended in sorted order. The sort compares busy flags as Boolean, and false
        // sorts before true, so free gates come first. isBusy is asked again for each row, not
        // reused from the sort.
        for (int i = 0; i < others.size(); i++) {
            Gate g = others.get(i);
            // The selector's index must equal this row's position among the children appended to
            // #GateList, which holds because the list was cleared and rows are appended in loop
            // order.
            String sel = "#GateList[" + i + "]";
            boolean busy = StargatePlugin.getConnections().isBusy(g.getName());
            boolean isSelected = g.getName().equalsIgnoreCase(selected);
            // The selected template wins over the busy one, so a selected busy gate gets the
            // selected look while its State label still reads busy.
            String file = isSelected
                    ? "Pages/StargateGateEntrySelected.ui"
                    : busy
                    ? "Pages/StargateGateEntryActive.ui"
                    : "Pages/StargateGateEntry.ui";
            cmd.append("#GateList", file);
            cmd.set(sel + " #Row.Text", g.getName());
            cmd.set(sel + " #State.Text", Message.translation(
                    busy ? "stargate.ui.state.busy" : "stargate.ui.state.free"));
            // Each row sends its gate name under the Select key; handleDataEvent stores it in
            // selected and redraws, which moves the highlight.
            events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    sel + " #Row",
                    EventData.of("Select", g.getName()),
                    false);
        }
    }

    /** Enable/disable the Dial, Shutdown and Settings buttons against current connection state and edit
     * rights. */
    private void applyButtonStates(UICommandBuilder cmd) {
        // Dial is disabled whenever the origin is busy in any way. Shutdown is enabled only when
        // activeFrom finds a connection started from this gate, so a gate that is only busy leaves
        // Shutdown disabled.
        boolean originBusy = StargatePlugin.getConnections().isBusy(originGate);
        boolean canShutdown = StargatePlugin.getConnections().activeFrom(originGate) != null;
        cmd.set("#DialButton.Disabled", originBusy);
        cmd.set("#ShutdownButton.Disabled", !canShutdown);
        // Edit rights are looked up from the registry entry for the current originGate, which
        // changes after a rename.
        cmd.set("#SettingsButton.Disabled", !Perms.canEdit(playerRef, StargatePlugin.getRegistry().get(originGate)));
    }

    /** Builds the page labels, button bindings and destination list, and registers the live-update
     * listeners. */
    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder cmd,
            @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store) {
        // The base layout must be appended before its elements can be set.
        cmd.append("Pages/StargateDhdPage.ui");
        cmd.set("#TitleLabel.Text", Message.translation("stargate.ui.title"));
        cmd.set("#GateName.Text", originGate);
        cmd.set("#ListCaption.Text", Message.translation("stargate.ui.dhd.destinations"));
        cmd.set("#DialButton.Text", Message.translation("stargate.ui.dhd.dial"));
        cmd.set("#ShutdownButton.Text", Message.translation("stargate.ui.dhd.shutdown"));
        cmd.set("#SettingsButton.Text", Message.translation("stargate.ui.dhd.settings"));

        // All three buttons share the Action key; handleDataEvent tells them apart by the string
        // value.
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#DialButton",
                EventData.of("Action", "dial"),
                false);
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#ShutdownButton",
                EventData.of("Action", "shutdown"),
                false);
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#SettingsButton",
                EventData.of("Action", "settings"),
                false);
        // Each edit of the search field sends its current text under @SearchQuery; handleDataEvent
        // stores it as the live filter and redraws.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput", EventData.of("@SearchQuery", "#SearchInput.Value"), false);
        // The first view uses the same two helpers as refresh, so the initial render and live
        // updates agree.
        buildList(cmd, events);
        applyButtonStates(cmd);

        // The same Runnable instance goes to both sources so onDismiss can remove it. The field is
        // initialised before the constructor body runs, so it is already set here.
        StargatePlugin.getConnections().addListener(listener);
        StargatePlugin.getRegistry().addListener(listener);
    }

    private final Runnable listener = this::refresh;
    /**
     * Volatile so that clearing it in onDismiss is seen by listener callbacks that refresh on
     * other threads.
     */
    private volatile boolean open = true;

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // The flag is cleared before the listeners are removed, so a callback that arrives during
        // removal already returns early.
        open = false;
        StargatePlugin.getConnections().removeListener(listener);
        StargatePlugin.getRegistry().removeListener(listener);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull GateEvent data) {
        // Only the first non-null field is handled, in the order select, search, then action, so
        // an event carrying several keys acts on just one.
        if (data.select != null) {
            selected = data.select;
            refresh();
        } else if (data.searchQuery != null) {
            searchQuery = data.searchQuery.trim().toLowerCase(Locale.ROOT);
            refresh();
        } else if ("dial".equals(data.action)) {
            if (selected == null) {
                Notify.warn(playerRef, "select_first");
                return;
            }
            // The page closes before dialing, so a failed dial is reported only through a
            // notification.
            close(ref, store);
            int seconds = StargatePlugin.settings().getConnectionDurationSeconds();
            ConnectionManager.DialResult result =
                    StargatePlugin.getConnections().dial(originGate, selected, seconds, playerRef);
            if (result != ConnectionManager.DialResult.OK) {
                // The message key comes from the result's enum name: a constant FOO_BAR gives the
                // key dial_failed_foo_bar.
                Notify.error(playerRef, "dial_failed_" + result.name().toLowerCase(Locale.ROOT));
            }
        } else if ("settings".equals(data.action)) {
            // Edit rights are checked here and again in renameGate at save time, not only through
            // the disabled Settings button.
            if (!Perms.canEdit(playerRef, StargatePlugin.getRegistry().get(originGate))) {
                Notify.warn(playerRef, "edit_denied");
                return;
            }
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                // Passing this::renameGate lets the name page report errors back and lets this
                // page follow the new name.
                player.getPageManager()
                        .openCustomPage(ref, store, new GateNamePage(playerRef, originGate, this::renameGate));
            }
        } else if ("shutdown".equals(data.action)) {
            // When close returns false, the player gets a warning; the page refreshes either way,
            // so the buttons match the new connection state.
            boolean closed = StargatePlugin.getConnections().close(originGate);
            if (!closed) {
                Notify.warn(playerRef, "shutdown_none");
            }
            refresh();
        }
    }

    /** Rename callback from the Settings name page. Blocked while the gate is busy. */
    private Notify.Note renameGate(String newName) {
        // Checked again at save time because rights or ownership may have changed while the name
        // page was open.
        if (!Perms.canEdit(playerRef, StargatePlugin.getRegistry().get(originGate))) {
            return Notify.note("edit_denied");
        }
        if (StargatePlugin.getConnections().isBusy(originGate)) {
            return Notify.note("rename_busy");
        }
        // The DHD entries are renamed only after the registry rename returns OK, so a failed
        // rename leaves both unchanged.
        var result = StargatePlugin.getRegistry().rename(originGate, newName);
        switch (result) {
            case OK -> {
                StargatePlugin.getDhds().renameGate(originGate, newName);
                originGate = newName; // follow the rename: the NEXT rename must target the new name
                // GateNamePage treats null as success and then shows its own renamed message.
                return null; // success
            }
            case NAME_TAKEN -> {
                return Notify.note("name_taken");
            }
            // Any result other than OK or NAME_TAKEN is reported as a missing gate.
            default -> {
                return Notify.note("gate_not_found");
            }
        }
    }

    /**
     * Rebuilds the list and button states into new builders and sends them as one update. It is
     * used both for the player's own clicks and for listener callbacks.
     */
    private void refresh() {
        if (!open) {
            return; // ignore async connection/registry callbacks after dismiss
        }
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        buildList(cmd, events);
        applyButtonStates(cmd);
        sendUpdate(cmd, events, false);
    }

    /**
     * Setting the page to Page.None dismisses this page. Nothing happens if the entity has no
     * Player component.
     */
    private void close(Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().setPage(ref, store, Page.None);
        }
    }

    /**
     * Decoded from each UI event. A field stays null unless its key was present, which is what
     * handleDataEvent's null checks rely on.
     */
    public static class GateEvent {
        public static final BuilderCodec<GateEvent> CODEC = BuilderCodec.builder(GateEvent.class, GateEvent::new)
                .append(new KeyedCodec<>("Select", Codec.STRING), (e, s) -> e.select = s, e -> e.select)
                .add() // list-row selection
                .append(new KeyedCodec<>("Action", Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .add() // dial/shutdown/settings
                .append(new KeyedCodec<>("@SearchQuery", Codec.STRING), (e, s) -> e.searchQuery = s, e -> e.searchQuery)
                .add() // live search filter
                .build();

        String select;
        String action;
        String searchQuery;
    }
}
