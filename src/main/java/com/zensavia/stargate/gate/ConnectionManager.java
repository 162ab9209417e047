/*
 * Reserves pairs of gates and runs each dial as a chain of steps: validation and reservation, an
 * asynchronous preload and block check of both gates, the dialing animation, the kawoosh, the open
 * period, then release and an animation reset. Each step is scheduled by the one before it and
 * first checks that the origin key in active still maps to the very same Connection instance, so a
 * close or abort at any point stops the remaining steps. active is guarded by this object's lock,
 * while opened, initiators and listeners are concurrent collections used outside it. The HUD hooks
 * are called at each transition and listeners run after each change of reservations.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.zensavia.stargate.StargatePlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ConnectionManager {

    private static final Logger LOG = Logger.getLogger("Stargate");

    /**
     * Upper bound for preloading and block-checking a gate; a check that times out counts as present.
     */
    private static final long BLOCK_CHECK_TIMEOUT_SECONDS = 15;

    /**
     * Dialing animation length before the kawoosh.
     */
    static final long DIALING_MILLIS = 7000;

    /**
     * Failed-dial animation length.
     */
    static final long DIAL_FAIL_MILLIS = 2450;

    /**
     * Closing animation length; release resets an opened gate to default after this long, and the
     * HUD closing phase lasts as long.
     */
    static final long CLOSING_MILLIS = 3000;

    /**
     * Kawoosh animation length.
     */
    static final long KAWOOSH_MILLIS = 4810;

    /**
     * dial returns the first failing check in the order unknown origin, unknown destination, same
     * gate, cross-world, origin busy, destination busy.
     */
    public enum DialResult {
        OK,
        UNKNOWN_ORIGIN,
        UNKNOWN_DESTINATION,
        SAME_GATE,
        ORIGIN_BUSY,
        DESTINATION_BUSY,
        CROSS_WORLD_DISABLED,
    }

    /**
     * A connection between an origin and a destination gate.
     */
    public record Connection(String origin, String destination) {
    }

    private final StargateRegistry registry;

    /**
     * Both gates' lowercase names map to the same Connection, so a gate is busy exactly while its
     * key is present.
     */
    private final Map<String, Connection> active = new HashMap<>();
    /**
     * Connections that reached the open step; release uses its removal to tell a dial that died
     * early from one that ran.
     */
    private final Set<Connection> opened = ConcurrentHashMap.newKeySet();
    /**
     * Player who dialed, kept until release or abort.
     */
    private final Map<Connection, PlayerRef> initiators = new ConcurrentHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * While false, tell returns at once, so none of the per-step player messages are sent.
     */
    private static final boolean CYCLE_NOTIFICATIONS = false;

    public ConnectionManager(@Nonnull StargateRegistry registry) {
        this.registry = registry;
    }

    private static String key(String name) {
        // Locale.ROOT makes gate lookups case-insensitive regardless of the server's locale.
        return name.toLowerCase(Locale.ROOT);
    }

    public void addListener(@Nonnull Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(@Nonnull Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // The copy-on-write list lets listeners add or remove themselves while this loop runs; a
        // throwing listener does not stop the rest.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (Throwable ignored) {
            }
        }
    }

    public DialResult dial(@Nonnull String origin, @Nonnull String destination, int seconds) {
        return dial(origin, destination, seconds, null);
    }

    public DialResult dial(@Nonnull String origin, @Nonnull String destination, int seconds, PlayerRef initiator) {
        // validate + reserve synchronously — a rejected dial reserves nothing
        Gate o;
        Gate d;
        Connection connection;
        synchronized (this) {
            // All checks and the reservation share one lock, so two concurrent dials cannot both
            // claim the same gate.
            o = registry.get(origin);
            if (o == null) return DialResult.UNKNOWN_ORIGIN;
            d = registry.get(destination);
            if (d == null) return DialResult.UNKNOWN_DESTINATION;

            String originKey = key(o.getName());
            String destKey = key(d.getName());
            if (originKey.equals(destKey)) return DialResult.SAME_GATE;
            if (!o.getWorld().equals(d.getWorld()) && !StargatePlugin.settings().isAllowCrossWorldTravel()) {
                return DialResult.CROSS_WORLD_DISABLED;
            }
            if (active.containsKey(originKey)) return DialResult.ORIGIN_BUSY;
            if (active.containsKey(destKey)) return DialResult.DESTINATION_BUSY;

            // The Connection keeps the registry's spelling of the names, not the spelling passed
            // in.
            connection = new Connection(o.getName(), d.getName());
            active.put(originKey, connection);
            active.put(destKey, connection);
            if (initiator != null) initiators.put(connection, initiator);
        }

        // preload both gates and check that their blocks still exist before dialing
        final Connection c = connection;
        final Gate originGate = o;
        final Gate destGate = d;
        // The block check runs only after the preload completes; a timeout completes the future
        // with null.
        CompletableFuture<Boolean> originCheck = GateAnimations.preload(originGate, 0)
                .thenCompose(v -> GateAnimations.checkGateBlock(originGate))
                .completeOnTimeout(null, BLOCK_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        CompletableFuture<Boolean> destCheck = GateAnimations.preload(destGate, 1)
                .thenCompose(v -> GateAnimations.checkGateBlock(destGate))
                .completeOnTimeout(null, BLOCK_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Runs once both checks have finished, on whichever thread completes the later one; dial
        // has already returned by then.
        originCheck.thenAcceptBoth(destCheck, (originPresent, destPresent) -> {
            // Only an explicit FALSE counts as missing.
            boolean originMissing = Boolean.FALSE.equals(originPresent);
            boolean destMissing = Boolean.FALSE.equals(destPresent);
            if (originMissing || destMissing) {
                abortMissingBlock(c, originGate, destGate, originMissing, destMissing, initiator);
            } else {
                startDialing(c, originGate, destGate, seconds, initiator);
            }
        });

        // OK means both gates are reserved, not that dialing has begun; the block checks may still
        // abort it.
        notifyListeners();
        return DialResult.OK;
    }

    /**
     * Starts the visible countdown once the gates have loaded.
     **/
    private void startDialing(Connection c, Gate o, Gate d, int seconds, PlayerRef initiator) {
        // a mid-preload cancel frees the slot before this fires, so only act for a live reservation
        synchronized (this) {
            // Checking the origin key is enough because dial sets both keys together.
            if (active.get(key(c.origin())) != c) return;
        }
        GateAnimations.setState(o, "Dialing");
        GateAnimations.setState(d, "Dialing");
        ConnectionHud.dialStarted(c, o, d, initiator);
        // The kawoosh step re-checks the reservation itself when it fires.
        Tasks.schedule(() -> kawoosh(c, seconds), DIALING_MILLIS, TimeUnit.MILLISECONDS);
        String destinationName = d.getName();
        tell(initiator, p -> Notify.info(p, "dial_started", "destination", destinationName));
        notifyListeners();
    }

    /**
     * Fails the dial before it starts when a gate block is missing.
     **/
    private void abortMissingBlock(Connection c, Gate o, Gate d, boolean originMissing, boolean destMissing, PlayerRef initiator) {
        boolean changed = false;
        synchronized (this) {
            // Each key is removed only while it still maps to this connection, so a newer
            // reservation on either gate survives.
            String originKey = key(c.origin());
            String destKey = key(c.destination());
            if (active.get(originKey) == c) {
                active.remove(originKey);
                changed = true;
            }
            if (active.get(destKey) == c) {
                active.remove(destKey);
                changed = true;
            }
        }
        initiators.remove(c);
        // When a close already freed the reservation, nothing is logged or announced.
        if (!changed) return;

        LOG.log(Level.WARNING, "[Stargate] Dial " + c.origin() + " -> " + c.destination()
                + " refused: no gate block for "
                + (originMissing ? c.origin() : "") + (originMissing && destMissing ? " and " : "") + (destMissing ? c.destination() : "")
                + ". Run /stargate purge to remove ghost gates.");
        if (initiator != null) {
            try {
                // With both blocks missing, the origin message is the one sent.
                Notify.error(initiator, originMissing ? "dial_failed_origin_missing" : "dial_failed_destination_missing");
            } catch (Throwable ignored) {
            }
        }
        notifyListeners();
    }

    private void kawoosh(Connection connection, int seconds) {
        synchronized (this) {
            if (active.get(key(connection.origin())) != connection) return;
        }
        // Gates are looked up again because one may have left the registry during dialing; a
        // missing gate is skipped.
        Gate o = registry.get(connection.origin());
        if (o != null) GateAnimations.setState(o, "Kawoosh");
        Gate d = registry.get(connection.destination());
        if (d != null) GateAnimations.setState(d, "Kawoosh");
        // Open follows 7000 + 4810 = 11810 ms after dialing started.
        Tasks.schedule(() -> open(connection, seconds), KAWOOSH_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void open(Connection connection, int seconds) {
        synchronized (this) {
            if (active.get(key(connection.origin())) != connection) return; // cancelled
            // Marked open under the same lock as the check, so only a live reservation is marked.
            opened.add(connection);
        }
        Gate o = registry.get(connection.origin());
        if (o != null) GateAnimations.setState(o, "Active");
        Gate d = registry.get(connection.destination());
        if (d != null) GateAnimations.setState(d, "Active");
        tell(initiators.get(connection), p -> Notify.success(p, "connection_active",
                "origin", connection.origin(), "destination", connection.destination(), "seconds", seconds));
        ConnectionHud.opened(connection, seconds);
        // This timed release is not voluntary, so it behaves like closeInvolving.
        Tasks.schedule(() -> release(connection), seconds, TimeUnit.SECONDS);
    }

    private static void tell(PlayerRef player, Consumer<PlayerRef> action) {
        if (!CYCLE_NOTIFICATIONS) return;
        if (player != null) action.accept(player);
    }

    private void release(Connection connection) {
        release(connection, false);
    }

    private void release(Connection connection, boolean voluntary) {
        boolean changed = false;
        // Absence here means the dial never opened, which selects the failure animation and HUD
        // phase instead of closing. Only the release that still holds the reservation takes the
        // mark, so a stale timed release leaves an equal, newer connection's mark alone.
        boolean wasDialing = true;
        synchronized (this) {
            String originKey = key(connection.origin());
            String destKey = key(connection.destination());
            if (active.get(originKey) == connection) {
                active.remove(originKey);
                changed = true;
            }
            if (active.get(destKey) == connection) {
                active.remove(destKey);
                changed = true;
            }
            if (changed) wasDialing = !opened.remove(connection);
        }
        // changed is true only for the call that actually freed a slot, so a timed release after a
        // manual close, or a second close, does nothing more.
        PlayerRef initiator = changed ? initiators.remove(connection) : null;
        if (changed) {
            ConnectionHud.closed(connection, wasDialing, voluntary);
            Gate originGate = registry.get(connection.origin());
            Gate destGate = registry.get(connection.destination());
            String state = wasDialing ? "DialFail" : "Closing";
            long millis = wasDialing ? DIAL_FAIL_MILLIS : CLOSING_MILLIS;
            if (originGate != null) {
                GateAnimations.setState(originGate, state);
            }
            if (destGate != null) {
                GateAnimations.setState(destGate, state);
            }
            if (wasDialing) {
                tell(initiator, p -> Notify.warn(p, "dial_interrupted"));
            } else {
                tell(initiator, p -> Notify.info(p, "connection_closing",
                        "origin", connection.origin(), "destination", connection.destination()));
            }

            // After the animation length each gate returns to default only if no new dial has
            // reserved it meanwhile.
            Tasks.schedule(() -> {
                if (originGate != null && !isBusy(originGate.getName())) {
                    GateAnimations.setState(originGate, "default");
                }
                if (destGate != null && !isBusy(destGate.getName())) {
                    GateAnimations.setState(destGate, "default");
                }
            }, millis, TimeUnit.MILLISECONDS);
            notifyListeners();
        }
    }

    public boolean close(@Nonnull String origin) {
        // Only the origin gate can close a connection this way; it is voluntary, so a dial still
        // in progress shows as canceled.
        Connection c = activeFrom(origin);
        if (c == null) return false;
        release(c, true);
        return true;
    }

    public boolean closeInvolving(@Nonnull String name) {
        Connection c;
        synchronized (this) {
            c = active.get(key(name));
        }
        if (c == null) return false;
        // Works from either end and is not voluntary, so a dial still in progress shows as failed.
        release(c);
        return true;
    }

    public void resetAllGates() {
        for (Gate g : registry.all()) {
            try {
                // Busy gates keep their animation, gates without a transform are skipped, and one
                // failing gate does not stop the others.
                if (g.getTransform() != null && !isBusy(g.getName())) {

                    GateAnimations.setState(g, "default");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public synchronized boolean isBusy(@Nonnull String name) {
        return active.containsKey(key(name));
    }

    public synchronized Connection activeFrom(@Nonnull String origin) {
        Connection c = active.get(key(origin));
        // Returns the connection only when the name is its origin, not its destination.
        return c != null && key(c.origin()).equals(key(origin)) ? c : null;
    }

    public synchronized Connection openFrom(@Nonnull String origin) {
        Connection c = activeFrom(origin);
        // Like activeFrom, but only after the open step, not while dialing or during the kawoosh.
        return c != null && opened.contains(c) ? c : null;
    }

    public synchronized Connection openInvolving(@Nonnull String name) {
        Connection c = active.get(key(name));
        return c != null && opened.contains(c) ? c : null;
    }

    public synchronized Connection involving(@Nonnull String name) {
        // Any reservation on this gate, at whatever stage.
        return active.get(key(name));
    }

}
