/*
 * Runs whole scenarios through server console verbs (join, place, close, click, type, break,
 * restart) and checks both the printed lines and the JSON files written under the run folder.
 * Covers config checking at start, saving and reloading gates and DHDs across a stop and start,
 * resetting block states, placement refusals, the naming page and breaking a dialing gate. Several
 * tests wait for asynchronous block-state lines with `Server.await` instead of reading output
 * right away.
 */
package com.zensavia.stargate;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StartAndGateTest {
    @TempDir
    Path dir;

    /**
     * Reads a saved JSON file so its stored values can be checked.
     */
    static BsonDocument json(Path file) throws Exception {
        return BsonDocument.parse(Files.readString(file));
    }

    /** config clamped, warned and saved; saved gates and DHDs loaded; markers on every world. */
    @Test
    void pluginStart() throws Exception {
        // The extra "nether" world must also be passed on restart (see `s.start("nether")` below)
        // for gate1 to reload in it.
        try (Server s = new Server(dir, "{\"DhdLinkRadius\": 100}", "nether")) {
            // Only DhdLinkRadius is out of range, so the warning counts 1, and the clamped value
            // 64 is written back to the file.
            assertTrue(s.await("[WARNING]", 2000).contains("1 config value(s) were out of range"));
            assertEquals(64, json(dir.resolve("mods/com.zensavia_Stargate/stargate_config.json"))
                    .getInt32("DhdLinkRadius").getValue());
            // A gate placed at block (0, 64, 5) is reported at block centre (0.5, 64, 5.5), as the
            // marker lines show.
            s.run("join alice nether", "place alice Stargate_Gate 0 64 5", "close alice",
                    "place alice Stargate_DHD 2 64 5", "addworld extra", "join bob extra",
                    "place bob Stargate_Gate 0 64 5", "close bob");
            // Each player's map lists only gates in that player's world: bob in "extra" sees gate2
            // and not gate1.
            assertTrue(s.out("map alice").contains("[marker alice] Stargate-gate1 gate1 0.5,64,5.5"));
            String bob = s.out("map bob");
            assertTrue(bob.contains("[marker bob] Stargate-gate2 gate2 0.5,64,5.5") && !bob.contains("gate1"), bob);
            // After the restart, gate1's world and its link to dhd1 both come back from the saved
            // files.
            s.stop();
            s.start("nether");
            String info = s.out("stargate info gate1");
            assertTrue(info.contains("World: nether") && info.contains("DHD: dhd1"), info);
        }
    }

    /** after a restart the gate block goes back to Inactive; a gate without block is a ghost. */
    @Test
    void startupReset() throws Exception {
        try (Server s = new Server(dir, null)) {
            // Clearing the second gate's block leaves a registered gate with no block, which is
            // what the ghost warning detects after restart.
            s.run("join alice", "place alice Stargate_Gate 0 64 5", "close alice",
                    "place alice Stargate_Gate 40 64 40", "close alice", "setblock default 40 64 40 Empty");
            s.stop();
            s.start();
            s.run("join alice");
            // The first gate's block is set back to its Inactive state after the restart.
            s.await("[block default 0,64,5] Stargate_Gate -> *Stargate_Gate_State_Definitions_Inactive", 5000);
            assertTrue(s.await("Ghost gate gate2", 5000).startsWith("[WARNING]"));
            assertTrue(s.out("block default 0 64 5").endsWith("*Stargate_Gate_State_Definitions_Inactive"));
        }
    }

    /** gate registered with owner and yaw, name page, free DHD linked; refusals place nothing. */
    @Test
    void placeGate() throws Exception {
        // A free DHD (empty Gate) is saved before start, so the first gate placed nearby links to
        // it.
        Files.createDirectories(dir.resolve("universe"));
        Files.writeString(dir.resolve("universe/dhds.json"),
                "{\"Dhds\": [{\"Id\": \"dhd1\", \"World\": \"default\", \"Gate\": \"\", \"X\": 2.5, \"Y\": 64.0,"
                        + " \"Z\": 5.5, \"Pitch\": 0.0, \"Yaw\": 0.0, \"Roll\": 0.0}]}");
        try (Server s = new Server(dir, "{\"MaxGatesPerPlayer\": 1}")) {
            s.run("join alice", "join bob");
            // The trailing 90 is the yaw in degrees, saved as π/2 radians.
            String placed = s.out("place alice Stargate_Gate 0 64 5 90");
            assertTrue(placed.contains("[block default 0,64,5] Empty -> Stargate_Gate"), placed);
            // The name page opens prefilled with the generated name gate1.
            assertTrue(s.await("[page alice open] append Pages/StargateNamePage.ui", 2000).contains("#NameInput.Value=gate1"));
            BsonDocument g = json(dir.resolve("universe/stargates.json")).getArray("Gates").get(0).asDocument();
            assertEquals("gate1", g.getString("Name").getValue());
            assertEquals("alice", g.getString("Creator").getValue());
            assertFalse(g.getString("OwnerUuid").getValue().isEmpty());
            assertEquals(Math.PI / 2, g.getDouble("Yaw").getValue(), 1e-4);
            assertTrue(s.out("stargate info gate1").contains("DHD: dhd1"));
            // Block (20, 64, 20) lies in chunk (0, 0), the same chunk as gate1 at (0, 64, 5).
            assertRefused(s, "place bob Stargate_Gate 20 64 20", "[toast bob Warning] Too close | Another gate is in this chunk.");
            // Block (0, 64, -10) is in chunk z -1 but 15 blocks from gate1's centre (5.5 to -9.5),
            // under the 25 the message shows.
            assertRefused(s, "place bob Stargate_Gate 0 64 -10", "[toast bob Warning] Too close | Another gate is within 25 blocks.");
            assertTrue(s.out("place bob Stargate_Gate 100 64 100", "close bob").contains("Empty -> Stargate_Gate"));
            // bob already owns one gate and MaxGatesPerPlayer is 1. Limits are per player, since
            // alice's gate did not count against bob.
            assertRefused(s, "place bob Stargate_Gate 200 64 200", "[toast bob Warning] Too many gates | You can own at most 1 gates.");
        }
    }

    /**
     * A refusal must show the toast while changing no block and opening no page.
     */
    static void assertRefused(Server s, String verb, String toast) {
        String o = s.out(verb);
        assertTrue(o.contains(toast) && !o.contains("[block") && !o.contains("[page"), o);
    }

    /** the name page renames (DHD follows); empty, too long or taken names warn and keep the page. */
    @Test
    void namePage() throws Exception {
        try (Server s = new Server(dir, null)) {
            // The second gate's name page is left open, and the DHD placed beside it links to that
            // gate.
            s.run("join alice", "place alice Stargate_Gate 100 64 100", "close alice",
                    "place alice Stargate_Gate 0 64 5", "place alice Stargate_DHD 2 64 5");
            // The cases are empty, 42 characters and "GATE1"; the last is taken because names are
            // compared without case against gate1.
            for (String bad : new String[] {"", "a".repeat(42), "GATE1"}) {
                String o = s.out("type alice #NameInput " + bad, "click alice #SaveButton");
                assertTrue(o.contains("[toast alice Warning] " + (bad.isEmpty() || bad.length() > 41
                        ? "Invalid name | Use 1 to 41 characters." : "Name taken")), o);
                assertFalse(o.contains("[page alice close]"), o);
            }
            // 41 characters is the accepted maximum; saving closes the page, and the DHD link
            // follows the new name.
            assertTrue(s.out("type alice #NameInput " + "b".repeat(41), "click alice #SaveButton")
                    .contains("[page alice close]"));
            String info = s.out("stargate info " + "b".repeat(41));
            assertTrue(info.contains("DHD: dhd1"), info);
            assertNull(StargatePlugin.getRegistry().get("gate2"));
        }
    }

    /** only an editor breaks a gate; breaking closes its connection and unlinks its DHD. */
    @Test
    void breakGate() throws Exception {
        try (Server s = new Server(dir, null)) {
            // The DHD at (2, 64, 5) sits beside gate1, and the first list row picks the target to
            // dial, so both gates enter Dialing.
            s.run("join alice", "join bob", "place alice Stargate_Gate 0 64 5", "close alice",
                    "place alice Stargate_Gate 40 64 5", "close alice", "place alice Stargate_DHD 2 64 5",
                    "use alice 2 64 5", "click alice #GateList[0] #Row", "click alice #DialButton");
            s.await("[block default 0,64,5] Stargate_Gate -> *Stargate_Gate_State_Definitions_Dialing", 2000);
            s.await("[block default 40,64,5] Stargate_Gate -> *Stargate_Gate_State_Definitions_Dialing", 2000);
            // The refusal leaves the block in its Dialing state.
            String denied = s.out("break bob 0 64 5", "block default 0 64 5");
            assertTrue(denied.contains("[toast bob Warning] Not allowed | You can't change this gate."), denied);
            assertTrue(denied.endsWith("*Stargate_Gate_State_Definitions_Dialing"), denied);
            // Breaking gate1 ends the connection, so gate2 goes to DialFail and then lists as
            // Free, and dhd1 is left without a gate.
            String broken = s.out("break alice 0 64 5", "stargate info gate2", "stargate list");
            s.await("[block default 40,64,5] *Stargate_Gate_State_Definitions_Dialing -> "
                    + "*Stargate_Gate_State_Definitions_DialFail", 2000);
            assertTrue(broken.contains("State: Free") && !broken.contains("• gate1"), broken);
            assertTrue(broken.contains("DHDs without a gate (1)") && broken.contains("dhd1 in default at 2, 64, 5"), broken);
        }
    }
}
