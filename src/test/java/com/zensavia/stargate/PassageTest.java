package com.zensavia.stargate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.zensavia.stargate.ConnectionTest.STATE;
import static com.zensavia.stargate.ConnectionTest.gates;
import static org.junit.jupiter.api.Assertions.*;

class PassageTest {
    static final String OPEN = "[block default 100,64,5] " + STATE + "Kawoosh -> " + STATE + "Active";
    static final String LONG = "{\"ConnectionDurationSeconds\":60}";
    @TempDir
    Path dir;

    static List<String> with(Server s, String prefix) {
        return s.lines().stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /** a player walking into the open gate arrives in front of the far gate facing away, with fade and sounds, without bouncing back; two-way lets the far side travel back; a mount carries its rider. */
    @Test
    void playerPassesToTheFarGate() throws Exception {
        try (Server s = gates(dir, "{\"ConnectionDurationSeconds\":60,\"TwoWayTravel\":true,\"ExitDistance\":0.5}")) {
            s.run("join bob default 110 64 5", "join dave default -30 64 5", "spawn mount horse -30.5 64 5.5",
                    "ride dave horse", "as alice stargate dial gate1 gate2");
            s.await(OPEN, 15000);
            s.clear();
            s.run("move alice 0.5 64 5.5");
            String tp = s.await("[teleport alice]", 3000);
            assertEquals("[teleport alice] default 101,64,5.5 yaw=270", tp);
            s.await("[sound default Stargate_Gate_Passage 100.5,66,5.5]", 1000);
            s.run("wait 1500");
            assertEquals(List.of(tp), with(s, "[teleport alice]"));
            assertEquals(List.of("[sound default Stargate_Gate_Passage 0.5,66,5.5]",
                    "[sound default Stargate_Gate_Passage 100.5,66,5.5]"), with(s, "[sound"));
            List<String> l = s.lines();
            int fade = l.indexOf(with(s, "[hud alice stargate_fade add]").get(0));
            assertTrue(fade < l.indexOf(tp));
            s.run("move bob 100.5 64 5.5");
            s.await("[teleport bob] default 0.5,64,6 yaw=180", 3000);
            s.run("move horse 0.5 64 5.5");
            s.await("[teleport horse] default 101,64,5.5 yaw=270", 3000);
            s.await("[teleport dave] default 101,64,5.5 yaw=270", 1000);
        }
    }

    /** an NPC in an open gate is teleported like a player, but never into another world. */
    @Test
    void npcPassesButNeverAcrossWorlds() throws Exception {
        try (Server s = gates(dir, LONG, "other")) {
            s.run("place alice Stargate_Gate 200 64 5", "close alice", "join bob other", "place bob Stargate_Gate 0 64 5",
                    "close bob", "spawn npc n1 0.5 64 1", "spawn npc n2 200.5 64 1",
                    "as alice stargate dial gate1 gate2", "as alice stargate dial gate3 gate4");
            s.await(OPEN, 15000);
            s.await("[block other 0,64,5] " + STATE + "Kawoosh -> " + STATE + "Active", 2000);
            s.run("move n2 200.5 64 5.5", "move n1 0.5 64 5.5");
            s.await("[teleport n1] default 101.5,64,5.5 yaw=270", 3000);
            s.run("move alice 200.5 64 5.5");
            s.await("[teleport alice] other 0.5,64,6.5 yaw=180", 3000);
            assertFalse(s.printed("[teleport n2]"));
        }
    }

    /** a boat and its rider are teleported and the rider remounted; a minecart lands on the nearest rail near the exit. */
    @Test
    void vehiclesPassWithRiders() throws Exception {
        try (Server s = gates(dir, LONG)) {
            s.run("join bob default -20 64 5", "spawn boat b1 -20.5 64 5.5", "ride bob b1", "spawn minecart m1 -30.5 64 5.5",
                    "setblock default 99 64 3 Rail", "setblock default 102 64 7 Rail", "as alice stargate dial gate1 gate2");
            s.await(OPEN, 15000);
            s.run("move b1 0.5 64 5.5");
            s.await("[teleport b1] default 101.5,64,5.5 yaw=270", 3000);
            s.await("[teleport bob] default 101.5,64,5.5", 1000);
            s.run("wait 500", "move b1 130 64 40", "where bob");
            assertEquals(List.of("[where bob] default 130,64,40"), with(s, "[where bob]"));
            s.run("move m1 0.5 64 5.5");
            s.await("[teleport m1] default 102.5,64.1,7 yaw=270", 3000);
        }
    }

    /** using an open gate's block sends the player to the far exit; no connection, or the destination side, does nothing. */
    @Test
    void usingAnOpenGateSendsThePlayerThrough() throws Exception {
        try (Server s = gates(dir, LONG)) {
            s.run("use alice 0 64 5", "as alice stargate dial gate1 gate2");
            s.await(OPEN, 15000);
            s.run("use alice 100 64 5", "wait 300");
            assertFalse(s.printed("[teleport alice]"));
            s.run("use alice 0 64 5");
            s.await("[teleport alice] default 101.5,64,5.5 yaw=270", 2000);
        }
    }

    /** `map` shows one marker per gate of the player's world; none when MapMarkersEnabled is false. */
    @Test
    void mapShowsGatesOfThePlayersWorld() throws Exception {
        try (Server s = gates(dir.resolve("on"), "{}", "other")) {
            s.run("join bob other", "place bob Stargate_Gate 0 64 5", "close bob");
            assertEquals(List.of("[marker alice] Stargate-gate1 gate1 0.5,64,5.5", "[marker alice] Stargate-gate2 gate2 100.5,64,5.5"),
                    s.run("map alice").stream().filter(l -> l.startsWith("[marker")).sorted().toList());
            s.run("map bob");
            assertEquals(List.of("[marker bob] Stargate-gate3 gate3 0.5,64,5.5"), with(s, "[marker bob]"));
        }
        try (Server s = gates(dir.resolve("off"), "{\"MapMarkersEnabled\":false}")) {
            s.run("map alice");
            assertEquals(List.of(), with(s, "[marker"));
        }
    }
}
