/*
 * Tests the player-facing commands list, info, tp, dial, close and menu by driving a Server in a
 * temporary directory and matching its printed lines. The gates helper is shared with
 * AdminCommandsTest through a static import. STATE is the tail of a block state change line, so
 * "[block ...] " + STATE + "Dialing" matches a gate entering Dialing.
 */
package com.zensavia.stargate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CommandsTest {
    @TempDir
    Path dir;

    /**
     * The arrow separates the old state from the new one in a block line, and the asterisk marks a
     * state name.
     */
    static final String STATE = "-> *Stargate_Gate_State_Definitions_";

    /**
     * Places one Stargate_Gate at (x, 64, 5) as alice for each x, with close alice after each
     * placement; alice must have joined first.
     */
    static void gates(Server s, int... xs) {
        for (int x : xs) s.run("place alice Stargate_Gate " + x + " 64 5", "close alice");
    }

    /** gates by world with state; orphan DHDs for admins only. */
    @Test
    void listGroupsGatesByWorld() throws Exception {
        // The server starts with an extra world named moon.
        try (Server s = new Server(dir, null, "moon")) {
            s.run("join alice", "join bob", "op alice");
            gates(s, 0, 40, 80);
            // dhd1 at x 82 links to gate3, then gate3 is removed, which leaves dhd1 without a
            // gate; the gate placed in moon then takes the freed name gate3.
            s.run("place alice Stargate_DHD 82 64 5", "stargate remove gate3", "move alice 0 64 0 moon");
            gates(s, 0);
            s.run("as alice stargate dial gate1 gate2");
            String list = s.out("stargate list");
            // Exact layout: each world heading carries its gate count, and a connected gate shows
            // its partner after ›.
            assertTrue(list.contains("default (2)\n      • gate1 › gate2\n      • gate2 › gate1\n   moon (1)\n      • gate3\n"), list);
            assertTrue(list.contains("DHDs without a gate (1)\n      dhd1 in default at 82, 64, 5"), list);
            // Both the console and op alice see DHDs without a gate; bob, who is not op, sees the
            // gates but no DHD section.
            assertTrue(s.out("as alice stargate list").contains("dhd1 in default"));
            String bob = s.out("as bob stargate list");
            assertTrue(bob.contains("• gate3") && !bob.contains("dhd1"), bob);
        }
    }

    /** info shows world, position, state, owner and DHD. */
    @Test
    void infoShowsGateDetails() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40);
            s.run("place alice Stargate_DHD 2 64 5", "as alice stargate dial gate1 gate2");
            // gate1 holds the DHD and names alice as owner; gate2, the far end, has none.
            assertTrue(s.out("stargate info gate1").contains("Gate gate1\n   World: default\n   Position: 0, 64, 5\n"
                    + "   State: Dialing gate2\n   Owner: alice\n   DHD: dhd1"));
            assertTrue(s.out("stargate info gate2").contains("State: Dialing gate1\n   Owner: alice\n   DHD: None"));
        }
    }

    /** tp teleports the player to the gate. */
    @Test
    void tpTeleportsToGate() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40);
            s.run("as alice stargate tp gate2");
            // alice lands on the centre of gate2's block 40, 64, 5, at 40.5, 64, 5.5.
            s.await("[teleport alice] default 40.5,64,5.5 ", 2000);
        }
    }

    /** dial starts a connection; each failure is an error toast. */
    @Test
    void dialReportsEachFailure() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40, 80);
            s.run("as alice stargate dial gate1 gate2");
            s.await("[block default 0,64,5] Stargate_Gate " + STATE + "Dialing", 2000);
            // Each command fails a different check: unknown origin, unknown destination, dialing
            // itself, gate2 already busy from the first dial, and gate1 busy as destination.
            s.run("as alice stargate dial nope gate3", "as alice stargate dial gate3 nope", "as alice stargate dial gate3 gate3",
                    "as alice stargate dial gate2 gate3", "as alice stargate dial gate3 gate1");
            // Builds each expected toast: the self-dial message begins "A gate ", the others begin
            // "The ".
            for (String d : new String[]{"origin gate is unknown", "destination gate is unknown", "can't dial itself",
                    "origin gate is busy", "destination gate is busy"})
                s.await("[toast alice Danger] Dial failed | " + (d.startsWith("can") ? "A gate " : "The ") + d, 2000);
        }
    }

    /** close ends an open connection; "Nothing to close" without one; a redial of the pair keeps its own open mark. */
    @Test
    void closeEndsOpenConnection() throws Exception {
        try (Server s = new Server(dir, "{\"ConnectionDurationSeconds\": 13}")) {
            s.run("join alice", "op alice");
            gates(s, 0, 40);
            s.run("as alice stargate dial gate1 gate2");
            // Waits until gate2 goes from Kawoosh to Active, when the connection is open.
            s.await("[block default 40,64,5] *Stargate_Gate_State_Definitions_Kawoosh " + STATE + "Active", 15000);
            assertTrue(s.out("stargate close gate2").contains("[chat console] The connection was closed."));
            s.await("[block default 0,64,5] *Stargate_Gate_State_Definitions_Active " + STATE + "Closing", 2000);
            // The connection is already closing, so a second close finds nothing to end.
            assertTrue(s.out("stargate close gate2").contains("[chat console] Nothing to close"));
            s.clear();
            s.run("as alice stargate dial gate1 gate2");
            s.await("[block default 40,64,5] *Stargate_Gate_State_Definitions_Kawoosh " + STATE + "Active", 15000);
            // The first connection's timed release falls due here, while the equal second one is open.
            s.run("wait 2000", "stargate close gate2");
            // The close must still end the second connection, so gate1 goes from Active to
            // Closing.
            s.await("[block default 0,64,5] *Stargate_Gate_State_Definitions_Active " + STATE + "Closing", 2000);
        }
    }

    /** menu opens that gate's dial page; unknown name warned. */
    @Test
    void menuOpensDialPage() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40);
            s.run("as alice stargate menu gate2");
            String page = s.await("[page alice open] append Pages/StargateDhdPage.ui", 2000);
            assertTrue(page.contains("#GateName.Text=gate2;") && page.contains("#Row.Text=gate1;")
                    && !page.contains("#Row.Text=gate2"), page);
            s.run("as alice stargate menu nope");
            s.await("[toast alice Warning] Unknown gate | No gate named", 2000);
        }
    }
}
