/*
 * Lists every registered gate, grouped by world and sorted by name within each world, and builds
 * the whole reply as one chat message. Each gate row gets a dot whose colour shows whether the
 * gate is in a connection. If the gate is connected, the row also names the gate at the other end.
 * Senders who pass the admin check also get a section for DHDs that have no gate name or whose
 * gate name is not in the registry. That section shows each DHD's world and block coordinates.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.zensavia.stargate.Perms;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.ConnectionManager;
import com.zensavia.stargate.gate.Dhd;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.Notify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class StargateListCommand extends CommandBase {

    public StargateListCommand() {
        super("list", "stargate.cmd.desc.list");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        Notify.Sink out = Notify.sink(context);

        // The registry's all() order is arbitrary — gates are sorted by name per world below.
        List<Gate> gates = new ArrayList<>(StargatePlugin.getRegistry().all());

        // Table lines are collected as separate messages and joined at the end.
        List<Message> rows = new ArrayList<>();

        if (gates.isEmpty()) {
            rows.add(Message.translation("stargate.cmd.list.empty"));
        } else {
            // The header count is the total number of gates across all worlds, taken before
            // grouping.
            rows.add(ChatFmt.heading(Message.translation("stargate.cmd.list.header")
                    .param("count", gates.size())));
            // Same-world gates grouped so the list stays readable.
            Map<String, List<Gate>> byWorld = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Gate g : gates) {
                byWorld.computeIfAbsent(g.getWorld(), w -> new ArrayList<>()).add(g);
            }
            for (var e : byWorld.entrySet()) {
                List<Gate> list = e.getValue();
                // Sorts the group's list in place. It is a fresh list built just above, so the
                // registry is untouched.
                list.sort(Comparator.comparing(Gate::getName, String.CASE_INSENSITIVE_ORDER));
                rows.add(ChatFmt.join(
                        Message.raw(ChatFmt.indent(1)),
                        ChatFmt.heading(Message.translation("stargate.cmd.list.world")
                                .param("world", e.getKey())
                                .param("count", list.size()))));
                for (Gate g : list) {
                    // The dot colour shows connection state; the other end of an
                    // active wormhole follows the arrow.
                    ConnectionManager.Connection c = StargatePlugin.getConnections().involving(g.getName());
                    // A non-null connection from involving() is the only sign of "busy". It picks
                    // the red dot and the arrow suffix.
                    boolean busy = c != null;
                    Message line = ChatFmt.join(
                            Message.raw(ChatFmt.indent(2)),
                            ChatFmt.raw(ChatFmt.DOT + " ", busy ? ChatFmt.BUSY : ChatFmt.FREE),
                            ChatFmt.raw(g.getName(), ChatFmt.VALUE));
                    if (busy) {
                        // The name comparison ignores case. If this gate is the origin, the arrow
                        // shows the destination; otherwise it shows the origin. For example, gate
                        // "Earth" with origin "Abydos" and destination "earth" prints "› Abydos".
                        String other = c.origin().equalsIgnoreCase(g.getName())
                                ? c.destination() : c.origin();
                        line = ChatFmt.join(line, ChatFmt.raw(" " + ChatFmt.ARROW + " " + other, ChatFmt.LABEL));
                    }
                    rows.add(line);
                }
            }
        }

        // Admins also see orphan DHDs (no gate, or unknown gate).
        if (Perms.isAdmin(context.sender())) {
            List<Dhd> loose = new ArrayList<>();
            for (Dhd d : StargatePlugin.getDhds().all()) {
                // A DHD is skipped only if its gate name is non-empty and resolves in the
                // registry. An empty name or an unresolved name makes it an orphan.
                if (!d.getGateName().isEmpty()
                        && StargatePlugin.getRegistry().get(d.getGateName()) != null) continue;
                loose.add(d);
            }
            if (!loose.isEmpty()) {
                loose.sort(Comparator.comparing(Dhd::getId, String.CASE_INSENSITIVE_ORDER));
                rows.add(ChatFmt.heading(Message.translation("stargate.cmd.list.orphans")
                        .param("count", loose.size())));
                for (Dhd d : loose) {
                    // A DHD with no transform is listed at 0, 0, 0 rather than skipped.
                    var p = d.getTransform() != null ? d.getTransform().getPosition() : new Vector3d();
                    rows.add(ChatFmt.join(
                            Message.raw(ChatFmt.indent(2)),
                            Message.translation("stargate.cmd.list.orphan_entry")
                                    .param("id", d.getId())
                                    .param("world", d.getWorld())
                                    .param("x", (int) Math.floor(p.x))
                                    .param("y", (int) Math.floor(p.y))
                                    .param("z", (int) Math.floor(p.z))
                                    .color(ChatFmt.VALUE)));
                }
            }
        }

        // Sends everything as a single chat message. The empty-registry case and the orphan
        // section share this one send.
        out.chat(ChatFmt.lines(rows));
    }
}
