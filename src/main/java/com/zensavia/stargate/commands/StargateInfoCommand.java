/*
 * Shows any sender a gate's details, with no admin check. It resolves the gate and builds rows for
 * the title, world, position (when a transform exists), connection state, owner and linked DHD.
 * Each body row is formatted through ChatFmt.field, and all rows are joined into one
 * newline-separated message. The state comes from two queries: involving() tells whether any
 * connection exists, and openInvolving() tells whether it is already open.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.ConnectionManager;
import com.zensavia.stargate.gate.Dhd;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.Notify;

import javax.annotation.Nonnull;

/**
 * {@code /stargate info <gate-name>} — colored, multi-line summary of a gate.
 * Per-state accents come from {@link ChatFmt}.
 */
public class StargateInfoCommand extends CommandBase {

    private final RequiredArg<String> gateArg =
        this.withRequiredArg("gate", "stargate.cmd.arg.gate", ArgTypes.STRING);

    public StargateInfoCommand() {
        super("info", "stargate.cmd.desc.info");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        final Notify.Sink out = Notify.sink(context);
        final String input = this.gateArg.get(context);
        final Gate g = StargatePlugin.getRegistry().find(input);
        if (g == null) {
            out.warn("gate_unknown", "name", input);
            return;
        }

        final java.util.List<com.hypixel.hytale.server.core.Message> rows = new java.util.ArrayList<>();
        rows.add(ChatFmt.heading(com.hypixel.hytale.server.core.Message
                .translation("stargate.cmd.info.title")
                .param("name", g.getName())));

        rows.add(ChatFmt.field("stargate.cmd.info.world", ChatFmt.raw(g.getWorld(), ChatFmt.VALUE)));

        if (g.getTransform() != null) {
            final org.joml.Vector3d p = g.getTransform().getPosition();
            // Each coordinate is floored before the cast, so negatives round toward minus
            // infinity: x = -3.2 shows as -4, whereas a plain cast would give -3.
            final String pos = (int) Math.floor(p.x) + ", "
                             + (int) Math.floor(p.y) + ", "
                             + (int) Math.floor(p.z);
            rows.add(ChatFmt.field("stargate.cmd.info.position", ChatFmt.raw(pos, ChatFmt.VALUE)));
        }

        // Both connection queries use the registry's stored name rather than the raw input.
        final ConnectionManager.Connection c = StargatePlugin.getConnections().involving(g.getName());
        if (c == null) {
            rows.add(ChatFmt.field("stargate.cmd.info.state",
                    com.hypixel.hytale.server.core.Message
                            .translation("stargate.cmd.info.state_free").color(ChatFmt.FREE)));
        } else {
            // A connection that exists but is not open is shown as dialing. Open and dialing both
            // use the busy color.
            final boolean open = StargatePlugin.getConnections().openInvolving(g.getName()) != null;
            // A case-insensitive comparison picks the far end. For a connection from A to B viewed
            // from gate B, the origin A does not match, so other becomes A.
            final String other = c.origin().equalsIgnoreCase(g.getName()) ? c.destination() : c.origin();
            rows.add(ChatFmt.field("stargate.cmd.info.state",
                    com.hypixel.hytale.server.core.Message
                            .translation(open ? "stargate.cmd.info.state_open" : "stargate.cmd.info.state_dialing")
                            .param("other", other)
                            .color(ChatFmt.BUSY)));
        }

        // An empty owner display string switches the row to the translated owner_none text in the
        // label color.
        final String owner = g.ownerDisplay();
        rows.add(ChatFmt.field("stargate.cmd.info.owner", owner.isEmpty()
                ? com.hypixel.hytale.server.core.Message
                        .translation("stargate.cmd.info.owner_none").color(ChatFmt.LABEL)
                : ChatFmt.raw(owner, ChatFmt.VALUE)));

        // Looked up by gate name. A null result shows a translated placeholder instead of a DHD
        // id.
        final Dhd dhd = StargatePlugin.getDhds().dhdOf(g.getName());
        rows.add(ChatFmt.field("stargate.cmd.info.dhd", dhd == null
                ? com.hypixel.hytale.server.core.Message
                        .translation("stargate.cmd.info.dhd_none").color(ChatFmt.LABEL)
                : ChatFmt.raw(dhd.getId(), ChatFmt.VALUE)));

        // All rows go out as a single message, so the summary arrives as one chat entry.
        out.chat(ChatFmt.lines(rows));
    }
}
