/*
 * Finds registered gates and DHDs whose blocks are gone from the world, then either previews them
 * or unregisters them. It probes every entry at once, each probe running on its world's thread. A
 * probe loads the chunk first if needed and always ends in true (gone) or false (kept). The
 * preview-or-apply step runs only after all probes have settled. Any uncertainty, such as an
 * unloaded world, a thrown error or a timeout, counts as "kept", so only confirmed absences are
 * purged. DHDs are also purged when their gate name is empty or not in the registry.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.gate.Dhd;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.GateAnimations;
import com.zensavia.stargate.gate.Notify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * purge — sweep the registries for ghosts:
 *   - gates whose anchor no longer has the gate block
 *   - orphan DHDs — gate field empty OR points at a name not in the registry
 *   - DHDs pointing at a live registry gate but whose block is gone
 *
 * Two-step UX:
 *   purge          → preview list
 *   purge confirm  → actually unregister
 */
public class StargatePurgeCommand extends StargateAdminCommand {

    private static final Logger LOG = Logger.getLogger("Stargate");
    /**
     * Without the confirm flag the command only previews; no registry is changed.
     */
    private final FlagArg confirmFlag = withFlagArg("confirm", "stargate.cmd.arg.confirm");

    public StargatePurgeCommand() {
        super("purge", "stargate.cmd.desc.purge");
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Notify.Sink out) {
        // An absent flag can read as null, and TRUE.equals turns that into false.
        boolean confirm = Boolean.TRUE.equals(confirmFlag.get(context));

        // Snapshot before the async hops — the live registries could mutate
        // while the world threads catch up with us.
        Map<Gate, CompletableFuture<Boolean>> gateChecks = new LinkedHashMap<>();
        for (Gate g : new ArrayList<>(StargatePlugin.getRegistry().all())) {
            gateChecks.put(g, checkGate(g));
        }
        Map<Dhd, CompletableFuture<Boolean>> dhdChecks = new LinkedHashMap<>();
        for (Dhd d : new ArrayList<>(StargatePlugin.getDhds().all())) {
            dhdChecks.put(d, checkDhd(d));
        }

        List<CompletableFuture<?>> all = new ArrayList<>(gateChecks.values());
        all.addAll(dhdChecks.values());

        // Every probe future already maps timeouts and errors to false, so this callback sees all
        // of them finished. getNow(false) never has to wait.
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).whenComplete((v, t) -> {
            // A probe that failed or timed out yields false, so the entry is kept.
            List<Gate> ghostGates = new ArrayList<>();
            for (var e : gateChecks.entrySet()) {
                if (Boolean.TRUE.equals(e.getValue().getNow(false))) ghostGates.add(e.getKey());
            }
            List<Dhd> deadDhds = new ArrayList<>();
            for (var e : dhdChecks.entrySet()) {
                Dhd d = e.getKey();
                // The link test reads the live registry at completion time, not the snapshot. A
                // DHD pointing at a gate that vanished during the probes also counts as unlinked.
                boolean unlinked = d.getGateName().isEmpty()
                        || StargatePlugin.getRegistry().get(d.getGateName()) == null;
                if (unlinked || Boolean.TRUE.equals(e.getValue().getNow(false))) {
                    deadDhds.add(d);
                }
            }
            // Runs on whichever thread completed the last probe, which is not necessarily the
            // command's thread.
            finish(out, confirm, ghostGates, deadDhds);
        });
    }

    /**
     * Has three outcomes: nothing found, a preview listing every candidate, or removal with
     * confirm set. The preview and the removal use the same two lists and report the same counts.
     */
    private static void finish(Notify.Sink out, boolean confirm,
                               List<Gate> ghostGates, List<Dhd> deadDhds) {
        if (ghostGates.isEmpty() && deadDhds.isEmpty()) {
            out.info("purge_none");
            return;
        }
        if (!confirm) {
            // Preview mode — list every candidate, let the player verify
            // before we mutate anything (destructive verb).
            out.info("purge_preview", "gates", ghostGates.size(), "dhds", deadDhds.size());
            for (Gate g : ghostGates) {
                out.chat(Message.translation("stargate.cmd.purge.entry_gate")
                        .param("name", g.getName()));
            }
            for (Dhd d : deadDhds) {
                out.chat(Message.translation("stargate.cmd.purge.entry_dhd")
                        .param("id", d.getId()));
            }
            return;
        }

        // Wormholes are closed before the gate leaves the registry, and the DHDs are unlinked
        // last. Other code that looks up a gate by name then never sees a half-removed one.
        for (Gate g : ghostGates) {
            LOG.info("[Stargate] Purge: ghost gate removed: " + g.getName());
            StargatePlugin.getConnections().closeInvolving(g.getName());
            StargatePlugin.getRegistry().remove(g.getName());
            StargatePlugin.getDhds().unlinkGate(g.getName());
        }
        // Dead DHDs are removed outright, while DHDs of a ghost gate above are only unlinked. A
        // DHD can be in both lists and is then unlinked, then removed.
        for (Dhd d : deadDhds) {
            LOG.info("[Stargate] Purge: DHD removed: " + d.getId());
            StargatePlugin.getDhds().remove(d.getId());
        }
        out.success("purge_done", "gates", ghostGates.size(), "dhds", deadDhds.size());
    }

    /**
     * True = the gate's anchor block is definitely gone. The block is read on
     * the world thread; if the chunk isn't loaded, it is preloaded first and
     * the read repeated on the world thread afterwards.
     */
    private static CompletableFuture<Boolean> checkGate(Gate g) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // A gate with no transform has no anchor to read, so it is treated as gone right away.
        if (g.getTransform() == null) { result.complete(true); return result; }
        World world = Universe.get().getWorld(g.getWorld());
        // If the gate's world isn't loaded, absence can't be proven, so the gate is kept.
        if (world == null) { result.complete(false); return result; }

        world.execute(() -> {
            try {
                Boolean present = GateAnimations.isGateBlockPresent(world, g);
                // A null from isGateBlockPresent means the block couldn't be read, for example a
                // cold chunk. Only a definite FALSE marks the gate as gone.
                if (present != null) {
                    result.complete(Boolean.FALSE.equals(present));
                    return;
                }
                // The re-read runs whether the preload finished, failed or hit its 10-second
                // limit. If it still can't read the block, FALSE.equals(null) keeps the gate.
                GateAnimations.preload(g, 0).orTimeout(10, TimeUnit.SECONDS)
                        .whenComplete((a, b) -> world.execute(() -> {
                            try {
                                result.complete(Boolean.FALSE.equals(
                                        GateAnimations.isGateBlockPresent(world, g)));
                            } catch (Throwable e) { result.complete(false); }
                        }));
            } catch (Throwable e) {
                result.complete(false);
            }
        });
        // A 30-second cap covers the whole probe, including a world thread that never runs the
        // task. Both the timeout and any exception become false.
        return result.orTimeout(30, TimeUnit.SECONDS).exceptionally(e -> false);
    }

    /**
     * True = the DHD's block is gone. Same pipeline as checkGate — the
     * block is read on the world thread.
     */
    private static CompletableFuture<Boolean> checkDhd(Dhd d) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The DHD rules match checkGate: no transform means gone, and a world that isn't loaded
        // means kept.
        if (d.getTransform() == null) { result.complete(true); return result; }
        World world = Universe.get().getWorld(d.getWorld());
        if (world == null) { result.complete(false); return result; }

        world.execute(() -> {
            try {
                Boolean empty = GateAnimations.isBlockEmpty(world, d.getTransform().getPosition());
                // isBlockEmpty gives the answer directly; null means the block couldn't be read.
                // Note the polarity is the reverse of isGateBlockPresent.
                if (empty != null) { result.complete(empty); return; }
                // Chunk cold: force the load through the gate machinery,
                // then re-read once it completes. Throwaway Gate just to carry
                // the position and world.
                Gate probe = new Gate("probe", d.getWorld(), "",
                        d.getTransform());
                GateAnimations.preload(probe, 0).orTimeout(10, TimeUnit.SECONDS)
                        .whenComplete((a, b) -> world.execute(() -> {
                            try {
                                // TRUE.equals makes a still-unreadable block (null) count as
                                // present, so the DHD is kept.
                                result.complete(Boolean.TRUE.equals(GateAnimations.isBlockEmpty(
                                        world, d.getTransform().getPosition())));
                            } catch (Throwable e) { result.complete(false); }
                        }));
            } catch (Throwable e) {
                result.complete(false);
            }
        });
        return result.orTimeout(30, TimeUnit.SECONDS).exceptionally(e -> false);
    }
}
