/*
 * Shows each player a progress bar with status text, a countdown and the two gate names, driven by
 * lifecycle hooks from the connection manager. dialStarted creates a Controller and schedules its
 * tick every 250 ms, while opened and closed switch its phase. Each tick derives one View from the
 * phase and the time spent in it, then hands it to the thread of each involved world. There
 * syncWorld decides who should see the hud, installs or removes ConnectionHud instances and pushes
 * only changed frames. CONTROLLERS and OWNERS are shared across threads, and when current returns
 * null the controller finishes and removes its huds.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.config.StargateConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/**
 * Connection HUD: shows dialing, countdown and closing status to players.
 *
 * The whole feature is gated by {@link #ENABLED}. HUD failures are swallowed
 * so they never affect a connection.
 */
public final class ConnectionHud extends CustomUIHud {

    /**
     * Checked first in every public hook; while false no controller is created, so nothing is
     * shown.
     */
    private static final boolean ENABLED = true;
    /**
     * Every instance registers under this one key, so a player holds at most one of these huds;
     * OWNERS and the identity check in restore rely on that.
     */
    private static final String HUD_KEY = "stargate_connection";
    private static final String UI_FILE = "Hud/StargateCountdown.ui";
    /**
     * Delay between ticks; also the length of each white flash in the first second of the ACTIVE
     * phase.
     */
    private static final long TICK_MILLIS = 250L;

    private static final String ORANGE = "Orange";
    private static final String BLUE = "Blue";
    private static final String WHITE = "White";
    /**
     * Each color has its own track, fill and spacer elements, and apply sets all three sets on
     * every frame.
     */
    private static final String[] COLORS = {ORANGE, BLUE, WHITE};

    /** the phases that the hud shows. */
    private enum Phase { DIALING, ACTIVE, CLOSING, FAIL, CANCELED }

    /** one frame of the visible hud, reduced to what needs pushing. */
    private record View(String textKey, String time, int fillPct, String color, boolean visible) {}

    /** a hud we've installed on a player (kept to reverse the install). */
    private record Shown(ConnectionHud hud, World world, Ref<EntityStore> ref) {}

    /**
     * One live controller per connection; Connection is a record, so equal origin and destination
     * names share an entry, and dialStarted finishes any controller it replaces.
     */
    private static final Map<ConnectionManager.Connection, Controller> CONTROLLERS = new ConcurrentHashMap<>();
    /**
     * Which controller holds a player's single hud slot; entries are cleared only with the
     * two-argument remove, so a controller never drops another controller's claim.
     */
    private static final Map<PlayerRef, Controller> OWNERS = new ConcurrentHashMap<>();

    private final String origin;
    private final String destination;
    private View view;

    private final String lang;

    /**
     * Names are uppercased once for display and the language is read once, because push reuses it
     * for every later frame.
     */
    private ConnectionHud(PlayerRef playerRef, String origin, String destination, View view) {
        super(playerRef, HUD_KEY);
        this.origin = origin.toUpperCase(Locale.ROOT);
        this.destination = destination.toUpperCase(Locale.ROOT);
        this.view = view;
        this.lang = languageOf(playerRef);
    }

    /**
     * Width budget for the status label when a time is shown: 20 for a language starting with
     * "fr", otherwise 17, including when the language is unknown.
     */
    private static int suffixChars(String lang) {
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("fr") ? 20 : 17;
    }

    /**
     * Looked up reflectively, so a missing getLanguage method or any failure of the call yields
     * null instead of an exception.
     */
    private static String languageOf(PlayerRef p) {
        try {
            Object o = PlayerRef.class.getMethod("getLanguage").invoke(p);
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Full rebuild: loads the layout, writes the two gate names, which never change afterwards,
     * then the current view; push later sends only the status fields.
     */
    @Override
    public void build(UICommandBuilder cmd) {
        cmd.append(UI_FILE);
        cmd.set("#Origin.Text", origin);
        cmd.set("#Destination.Text", destination);
        apply(cmd, view, lang);
    }

    /** sends only the delta from the last pushed view. no-op when nothing changed. */
    private void push(View v) {
        // View is a record, so equals compares all five fields and an identical frame sends
        // nothing.
        if (v.equals(view)) return;
        this.view = v;
        UICommandBuilder cmd = new UICommandBuilder();
        apply(cmd, v, lang);
        update(false, cmd);
    }

    private static void apply(UICommandBuilder cmd, View v, String lang) {
        // Sent as a translation of "stargate." plus the key, so each player sees it in their own
        // language.
        cmd.set("#StatusText.Text", Message.translation("stargate." + v.textKey()));

        // center the whole text+gap+time group
        boolean timed = v.time() != null;
        cmd.set("#StatusTime.Text", timed ? v.time() : "");
        // The pad and text weights always add up to 166. For a timed frame in a non-French
        // language, 17 * 6.4 + 2 = 110.8 rounds to 111, leaving a pad of 55; French gives 130 and
        // 36. An untimed frame gives the text all 166.
        int suffixW = (int) Math.min(166, Math.round(suffixChars(lang) * 6.4 + 2));
        cmd.set("#StatusPad.FlexWeight", timed ? 166 - suffixW : 0);
        cmd.set("#StatusText.FlexWeight", timed ? suffixW : 166);

        // Clamping to 0..100 keeps the fill and spacer weights below non-negative and summing to
        // 100.
        int fill = Math.max(0, Math.min(100, v.fillPct()));
        if (fill < 4) fill = 0; // flex-weight zero so no tiny sliver under 4%
        // Only the track of the frame's color is shown, and none when visible is false, which
        // makes the closing and failure phases blink; fill weights go to all three so a color
        // switch keeps the bar length.
        for (String c : COLORS) {
            boolean on = v.visible() && c.equals(v.color());
            cmd.set("#Track" + c + ".Visible", on);
            cmd.set("#Fill" + c + ".Visible", fill > 0);
            cmd.set("#Fill" + c + ".FlexWeight", fill);
            cmd.set("#Spacer" + c + ".FlexWeight", 100 - fill);
        }
    }

    // lifecycle
    /** per-connection driver: derives each frame from the phase and the time spent in it. */
    private static final class Controller {

        final ConnectionManager.Connection connection;
        final PlayerRef initiator;
        final String originWorld;
        final String destinationWorld;
        final Vector3d originPos;
        final Vector3d destinationPos;
        /**
         * Players this controller has installed a hud on, with the world and entity ref needed to
         * remove it later.
         */
        final Map<PlayerRef, Shown> shown = new ConcurrentHashMap<>();
        /**
         * Assigned after scheduling and read by finish on another thread, hence volatile.
         */
        volatile ScheduledFuture<?> ticker;
        /**
         * Set by finish before it releases the huds; a sync still queued on a world then does
         * nothing, and an install that raced it is handed back.
         */
        volatile boolean finished;

        /**
         * Phase and timing fields are touched only inside synchronized methods, because the hooks
         * and the tick run on different threads.
         */
        private Phase phase = Phase.DIALING;
        private long phaseStart = System.currentTimeMillis();
        private int seconds;
        private int frozenFill;

        Controller(ConnectionManager.Connection connection, PlayerRef initiator, Gate originGate, Gate destinationGate) {
            this.connection = connection;
            this.initiator = initiator;
            this.originWorld = originGate.getWorld();
            this.destinationWorld = destinationGate.getWorld();
            // Copied, so the NEARBY radius test uses the gate positions from when dialing started.
            this.originPos = new Vector3d(originGate.getTransform().getPosition());
            this.destinationPos = new Vector3d(destinationGate.getTransform().getPosition());
        }

        /** called when the connection actually opens. */
        synchronized void opened(int seconds) {
            // Restarting phaseStart makes the countdown and its fill count from the open, not from
            // the dial.
            this.phase = Phase.ACTIVE;
            this.seconds = seconds;
            this.phaseStart = System.currentTimeMillis();
        }

        /** called when the connection is released. wasDialing = died before the ring opened. */
        synchronized void closed(boolean wasDialing, boolean voluntary) {
            if (wasDialing) {
                // Freezes the bar where dialing stopped: a close 2100 ms into the 7000 ms dial
                // gives 2100 * 100 / 7000 = 30. A close during the kawoosh, after 7000 ms, freezes
                // it at 100.
                frozenFill = fillOf(Phase.DIALING, System.currentTimeMillis() - phaseStart);
                this.phase = voluntary ? Phase.CANCELED : Phase.FAIL;
            } else {
                this.phase = Phase.CLOSING;
            }
            this.phaseStart = System.currentTimeMillis();
        }

        private int fillOf(Phase p, long elapsed) {
            return switch (p) {
                // Grows linearly and holds at 100 once the dialing time has passed, which covers
                // the kawoosh wait before opened is called.
                case DIALING -> (int) Math.min(100, (elapsed * 100) / ConnectionManager.DIALING_MILLIS);
                // Drains from 100 to 0 over the open time: with 90 seconds, 45000 ms in gives 100
                // - 4500000 / 90000 = 50. Math.max(1, ...) keeps a zero-second open from dividing
                // by zero.
                case ACTIVE -> (int) Math.max(0, 100 - (elapsed * 100) / Math.max(1, seconds * 1000L));
                case CLOSING -> 100; // the ring is closing on the full bar
                default -> frozenFill;
            };
        }

        /** the frame to show right now, or null when the counting is over. */
        synchronized View current() {
            long t = System.currentTimeMillis() - phaseStart;
            return switch (phase) {
                case DIALING -> new View("hud.dialing", null, fillOf(phase, t), ORANGE, true);
                case ACTIVE -> {
                    long leftMillis = Math.max(0, seconds * 1000L - t);
                    // Rounds up, so 89001 ms left still shows 01:30 and 00:00 appears only at the
                    // very end.
                    long left = (leftMillis + 999) / 1000;
                    String time = String.format(Locale.ROOT, "%02d:%02d", left / 60, left % 60);
                    // white flash during the first second after opening
                    boolean flash = t < 1000 && (t % 500) < (TICK_MILLIS);
                    yield new View("hud.countdown", time, fillOf(phase, t), flash ? WHITE : BLUE, true);
                }
                case CLOSING -> {
                    // Past the closing length the frame is null, which makes tick finish the
                    // controller; until then the bar blinks 500 ms on and 500 ms off.
                    if (t >= ConnectionManager.CLOSING_MILLIS) yield null;
                    yield new View("hud.closing", null, 100, WHITE, (t % 1000) < 500);
                }
                default -> { // FAIL / CANCELED, flashes, then gone
                    if (t >= ConnectionManager.DIAL_FAIL_MILLIS) yield null;
                    // Three blinks over the failure length: period 2450 / 3 = 816 ms, visible for
                    // the first 408 ms of each.
                    long period = ConnectionManager.DIAL_FAIL_MILLIS / 3;
                    String key = phase == Phase.CANCELED ? "hud.dial_canceled" : "hud.dial_fail";
                    yield new View(key, null, frozenFill, ORANGE, (t % period) < (period / 2));
                }
            };
        }

        /** one tick, runs on the scheduler. only ever hands work back to the world thread. */
        void tick() {
            // The frame is computed once per tick, and the same View goes to both worlds.
            try {
                View v = current();
                if (v == null) {
                    finish(this);
                    return;
                }
                StargateConfig cfg = StargatePlugin.settings();
                // A set, so two gates in the same world cause one sync, not two.
                Set<String> worlds = new HashSet<>();
                worlds.add(originWorld);
                worlds.add(destinationWorld);
                for (String name : worlds) {
                    World w = Universe.get().getWorld(name);
                    if (w == null) continue;
                    // Hud and entity work runs on the world's own thread; the scheduler thread
                    // only queues it.
                    w.execute(() -> syncWorld(this, w, v, cfg));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** reconciles one world's players with what should be shown, then pushes the frame. world thread. */
    private static void syncWorld(Controller controller, World w, View v, StargateConfig cfg) {
        try {
            if (controller.finished) return;
            // Any visibility mode other than INITIATOR and NEARBY leaves this empty, so every hud
            // in this world is removed.
            Map<PlayerRef, Ref<EntityStore>> wanted = new HashMap<>();
            StargateConfig.HudVisibility mode = cfg.getHudVisibility();

            if (mode == StargateConfig.HudVisibility.INITIATOR) {
                PlayerRef p = controller.initiator;
                if (p != null) {
                    Ref<EntityStore> ref = p.getReference();
                    // The initiator is added only by the sync of the world they are currently in.
                    if (ref != null && ref.isValid() && sameWorld(ref, w)) {
                        wanted.put(p, ref);
                    }
                }
            } else if (mode == StargateConfig.HudVisibility.NEARBY) {
                double radius = cfg.getHudNearbyRadius();
                List<Vector3d> gates = new ArrayList<>();
                // Only gates in this world count, so nobody is measured against the other world's
                // coordinates.
                if (w.getName().equals(controller.originWorld)) gates.add(controller.originPos);
                if (w.getName().equals(controller.destinationWorld)) gates.add(controller.destinationPos);
                for (PlayerRef p : w.getPlayerRefs()) {
                    Ref<EntityStore> ref = p.getReference();
                    if (ref == null || !ref.isValid()) continue;
                    TransformComponent tc = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
                    if (tc == null) continue;
                    Vector3d pos = tc.getPosition();
                    for (Vector3d g : gates) {
                        if (pos.distance(g) <= radius) {
                            wanted.put(p, ref);
                            break;
                        }
                    }
                }
            }

            // uninstall first, so a failed add can never strand ownership
            for (Map.Entry<PlayerRef, Shown> e : controller.shown.entrySet()) {
                Shown s = e.getValue();
                // Only entries installed in this world are examined; the other world's sync
                // handles its own players.
                if (!s.world().getName().equals(w.getName()) || wanted.containsKey(e.getKey())) continue;
                controller.shown.remove(e.getKey());
                OWNERS.remove(e.getKey(), controller);
                restore(e.getKey(), s);
            }

            for (Map.Entry<PlayerRef, Ref<EntityStore>> e : wanted.entrySet()) {
                PlayerRef p = e.getKey();
                Shown s = controller.shown.get(p);
                if (s == null) {
                    // Claims the player atomically; if another controller already holds the slot,
                    // this connection's hud is not shown to them.
                    if (OWNERS.putIfAbsent(p, controller) != null) continue; // another connection's hud
                    s = add(controller, p, e.getValue(), w, v);
                    // A failed install hands the claim back so a later tick can retry.
                    if (s == null) OWNERS.remove(p, controller);
                } else {
                    s.hud().push(v);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean sameWorld(Ref<EntityStore> ref, World w) {
        World pw = ref.getStore().getExternalData().getWorld();
        return pw != null && pw.getName().equals(w.getName());
    }

    /** builds, installs, records. null when the player is not reachable as a Player. */
    private static Shown add(Controller controller, PlayerRef p, Ref<EntityStore> ref, World w, View v) {
        try {
            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            // A ref without a Player component, or any exception while installing, yields null and
            // leaves shown unchanged.
            if (player == null) return null;
            HudManager hudManager = player.getHudManager();
            ConnectionHud hud = new ConnectionHud(p, controller.connection.origin(), controller.connection.destination(), v);
            hudManager.addCustomHud(p, hud);
            Shown s = new Shown(hud, w, ref);
            // Recorded only after the install call returns, so shown never lists a hud that was
            // not added.
            controller.shown.put(p, s);
            if (controller.finished) {
                controller.shown.remove(p);
                OWNERS.remove(p, controller);
                restore(p, s);
            }
            return s;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * removes our hud from the player, but only while ours is still the one
     * installed, so a newer hud is never removed. ownership bookkeeping stays
     * in the caller.
     */
    private static void restore(PlayerRef p, Shown s) {
        try {
            // Always queued on the hud's own world thread, whichever thread calls restore.
            s.world().execute(() -> {
                try {
                    if (!s.ref().isValid()) return;
                    Player player = s.ref().getStore().getComponent(s.ref(), Player.getComponentType());
                    if (player == null) return;
                    HudManager hudManager = player.getHudManager();
                    if (hudManager.getCustomHud(HUD_KEY) != s.hud()) return;
                    hudManager.removeCustomHud(p, HUD_KEY);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static void finish(Controller controller) {
        controller.finished = true;
        // Two-argument remove, so a controller already replaced by dialStarted does not remove its
        // successor.
        CONTROLLERS.remove(controller.connection, controller);
        ScheduledFuture<?> t = controller.ticker;
        // cancel(false) lets a tick already running complete instead of interrupting it.
        if (t != null) t.cancel(false);
        for (Map.Entry<PlayerRef, Shown> e : controller.shown.entrySet()) {
            // Each claim is released only if still held by this controller; the huds themselves
            // are removed later on their worlds.
            OWNERS.remove(e.getKey(), controller);
            restore(e.getKey(), e.getValue());
        }
        controller.shown.clear();
    }

    // manager hooks (called from ConnectionManager)
    /** dialing has started: create and schedule the controller. */
    public static void dialStarted(ConnectionManager.Connection c, Gate origin, Gate destination, PlayerRef initiator) {
        // A null connection or gate means no hud for this dial, and failures are swallowed so
        // dialing continues without it.
        if (!ENABLED || c == null || origin == null || destination == null) return;
        try {
            Controller controller = new Controller(c, initiator, origin, destination);
            Controller old = CONTROLLERS.put(c, controller);
            if (old != null) finish(old); // never orphan a ticking controller
            // An initial delay of 0 runs the first tick at once, so the dialing bar appears
            // immediately.
            controller.ticker = Tasks.scheduleWithFixedDelay(controller::tick, 0, TICK_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        }
    }

    public static void opened(ConnectionManager.Connection c, int seconds) {
        if (!ENABLED) return;
        // No controller exists when the hud was never started, so these hooks then do nothing.
        Controller controller = c == null ? null : CONTROLLERS.get(c);
        if (controller != null) controller.opened(seconds);
    }

    public static void closed(ConnectionManager.Connection c, boolean wasDialing, boolean voluntary) {
        if (!ENABLED) return;
        Controller controller = c == null ? null : CONTROLLERS.get(c);
        if (controller != null) controller.closed(wasDialing, voluntary);
    }
}
