/*
 * Tests the life cycle of a connection, the travel HUD, and the order in which
 * ConnectionManager.dial checks its inputs. gates() starts a Server with an optional JSON config
 * and extra worlds, then places the two gates its doc describes. states() reads back the state
 * names a single block has entered, in order, and the cycle test compares that list for both ends.
 * The dial-order test calls dial directly and compares the DialResult values it returns.
 */
package com.zensavia.stargate;

import com.hypixel.hytale.server.core.universe.Universe;
import com.zensavia.stargate.gate.ConnectionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.zensavia.stargate.gate.ConnectionManager.DialResult.*;
import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {
    /**
     * Matches a state name on either side of a block line's arrow.
     */
    static final String STATE = "*Stargate_Gate_State_Definitions_";
    @TempDir
    Path dir;

    /** Two gates in world default: gate1 at block 0,64,5 (yaw 0) and gate2 at 100,64,5 (yaw 90), placed by alice (op). */
    static Server gates(Path dir, String cfg, String... worlds) throws Exception {
        Server s = new Server(dir, cfg, worlds);
        s.run("join alice", "op alice", "place alice Stargate_Gate 0 64 5", "close alice",
                "place alice Stargate_Gate 100 64 5 90", "close alice");
        return s;
    }

    /**
     * Keeps this block's lines that record entering a state, cut to the text after the last
     * underscore; "... -> *Stargate_Gate_State_Definitions_Active" gives Active.
     */
    static List<String> states(Server s, String block) {
        return s.lines().stream().filter(l -> l.startsWith("[block " + block + "] ") && l.contains("-> " + STATE))
                .map(l -> l.substring(l.lastIndexOf('_') + 1)).toList();
    }

    /** cross-world and missing-block dials are refused; a dial runs Dialing → Kawoosh → Active (5 s) → Closing → Inactive on both gates. */
    @Test
    void dialRunsTheConnectionCycle() throws Exception {
        // Cross-world travel is off, and a second world named other is added.
        try (Server s = gates(dir, "{\"ConnectionDurationSeconds\":5,\"AllowCrossWorldTravel\":false}", "other")) {
            // gate3 stands at x 200 in default, and bob places gate4 in other; gate1 to gate4
            // crosses worlds and is refused.
            s.run("place alice Stargate_Gate 200 64 5", "close alice", "join bob other", "place bob Stargate_Gate 0 64 5",
                    "close bob", "as alice stargate dial gate1 gate4");
            s.await("[toast alice Danger] Dial failed | Gates in other worlds can't be dialed.", 2000);
            // With gate3's block cleared, the dial finds no gate block, toasts that the
            // destination is gone and logs a warning with the reason.
            s.run("setblock default 200 64 5 Empty", "as alice stargate dial gate1 gate3");
            s.await("[toast alice Danger] Dial failed | The destination gate is gone.", 5000);
            assertTrue(s.printed("[WARNING]") && s.printed("gate1 -> gate3 refused: no gate block for gate3"));
            s.run("as alice stargate dial gate1 gate2");
            s.await("[block default 100,64,5] " + STATE + "Kawoosh -> " + STATE + "Active", 15000);
            // Times gate2 from Active to Closing; with a 5-second duration the open time must fall
            // between 4.5 s and 6 s.
            long t = System.currentTimeMillis();
            s.await("[block default 100,64,5] " + STATE + "Active -> " + STATE + "Closing", 8000);
            long open = System.currentTimeMillis() - t;
            assertTrue(open > 4500 && open < 6000, "open for " + open + " ms");
            s.await("[block default 100,64,5] " + STATE + "Closing -> " + STATE + "Inactive", 5000);
            // Both ends go through all five states in order, while gate4 in other, never dialed,
            // records none.
            List<String> cycle = List.of("Dialing", "Kawoosh", "Active", "Closing", "Inactive");
            assertEquals(cycle, states(s, "default 0,64,5"));
            assertEquals(cycle, states(s, "default 100,64,5"));
            assertEquals(List.of(), states(s, "other 0,64,5"));
        }
    }

    /** the travel HUD goes to players near a gate (NEARBY) and is removed at the end; INITIATOR shows it to the dialer only; NONE to nobody. */
    @Test
    void travelHudFollowsVisibility() throws Exception {
        try (Server s = gates(dir.resolve("near"), null)) {
            // bob joins 3 blocks from gate1, and carol joins at z 200, far from both gates.
            s.run("join bob default 3 64 3", "join carol default 0 64 200", "as alice stargate dial gate1 gate2");
            s.await("[hud alice stargate_connection add]", 3000);
            s.await("[hud bob stargate_connection add]", 3000);
            s.run("stargate close gate1", "wait 2000");
            // The world thread lags across the end of the failure phase: syncs queued before the end run after it.
            Universe.get().getWorld("default").execute(() -> {
                try { Thread.sleep(1200); } catch (InterruptedException ignored) { }
            });
            s.await("[hud alice stargate_connection remove]", 5000);
            s.await("[hud bob stargate_connection remove]", 3000);
            assertFalse(s.printed("[hud carol"));
            s.run("wait 300");
            assertEquals(1, s.lines().stream().filter(l -> l.startsWith("[hud alice stargate_connection add]")).count());
        }
        // INITIATOR: alice dialed, so only she gets the HUD, even with bob close to the gate.
        try (Server s = gates(dir.resolve("initiator"), "{\"HudVisibility\":\"INITIATOR\"}")) {
            s.run("join bob default 3 64 3", "as alice stargate dial gate1 gate2");
            s.await("[hud alice stargate_connection add]", 3000);
            s.run("wait 600");
            assertFalse(s.printed("[hud bob"));
        }
        // NONE: no HUD line at all, even though the gate reaches Dialing.
        try (Server s = gates(dir.resolve("none"), "{\"HudVisibility\":\"NONE\"}")) {
            s.run("as alice stargate dial gate1 gate2");
            s.await("-> " + STATE + "Dialing", 3000);
            s.run("wait 600");
            assertFalse(s.printed("stargate_connection"));
        }
    }

    /** Rule: dial checks in order (unknown origin, unknown destination, same gate, cross-world, origin busy, destination busy), names case-insensitive. */
    @Test
    void dialChecksRunInOrder() throws Exception {
        // Same layout as the cycle test: gate3 at x 200 in default, gate4 in other.
        try (Server s = gates(dir, "{\"AllowCrossWorldTravel\":false}", "other")) {
            s.run("place alice Stargate_Gate 200 64 5", "close alice", "join bob other", "place bob Stargate_Gate 0 64 5", "close bob");
            ConnectionManager c = StargatePlugin.getConnections();
            // Direct calls return the DialResult with no toast; GATE1 and Gate1 show that names
            // match regardless of case.
            assertEquals(UNKNOWN_ORIGIN, c.dial("nope", "nope", 5));
            assertEquals(UNKNOWN_DESTINATION, c.dial("GATE1", "nope", 5));
            assertEquals(SAME_GATE, c.dial("gate1", "Gate1", 5));
            assertEquals(CROSS_WORLD_DISABLED, c.dial("gate1", "gate4", 5));
            // After this OK both gates are busy, yet SAME_GATE and CROSS_WORLD_DISABLED are still
            // reported before any busy check.
            assertEquals(OK, c.dial("Gate1", "GATE2", 5));
            assertEquals(SAME_GATE, c.dial("gate1", "gate1", 5));
            assertEquals(CROSS_WORLD_DISABLED, c.dial("gate1", "gate4", 5));
            assertEquals(ORIGIN_BUSY, c.dial("gate1", "gate2", 5));
            // An origin that is busy is reported before the free destination gate3 is looked at.
            assertEquals(ORIGIN_BUSY, c.dial("gate2", "gate3", 5));
            // gate3 is free, so the busy gate on the destination side is what fails.
            assertEquals(DESTINATION_BUSY, c.dial("gate3", "GATE2", 5));
            assertEquals(DESTINATION_BUSY, c.dial("gate3", "gate1", 5));
        }
    }
}
