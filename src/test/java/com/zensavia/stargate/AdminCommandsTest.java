/*
 * Drives the admin stargate commands through a Server started in a fresh temporary directory,
 * issuing text commands and asserting on printed lines and on the JSON files saved under
 * universe/. Each test joins alice and makes her op, then places gates with CommandsTest.gates,
 * which puts one gate at x, 64, 5 for each given x. As the assertions show, gates are named gate1,
 * gate2 and so on, and DHDs dhd1, dhd2 and so on, in the order they are placed. File checks go
 * through file(), so they test what was written to disk.
 */
package com.zensavia.stargate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.zensavia.stargate.CommandsTest.gates;
import static org.junit.jupiter.api.Assertions.*;

class AdminCommandsTest {
    /**
     * JUnit gives each test its own empty directory, so saved gates and DHDs never carry over from
     * one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Reads universe/<name>.json under the server's run directory; a missing file throws and fails
     * the test.
     */
    static String file(Server s, String name) throws Exception {
        return Files.readString(s.run.resolve("universe/" + name + ".json"));
    }

    /** remove closes the connection, removes the gate and unlinks its DHD. */
    @Test
    void removeClosesRemovesAndUnlinks() throws Exception {
        // try-with-resources closes the Server when the test ends, even after a failed assertion.
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40);
            // The DHD at x 2 links to gate1 at x 0, the nearest gate; alice then dials gate1 to
            // gate2, so gate2's block at x 40 enters Dialing.
            s.run("place alice Stargate_DHD 2 64 5", "as alice stargate dial gate1 gate2");
            // Waits until gate2's block has entered Dialing, so a connection exists before remove
            // runs.
            s.await("[block default 40,64,5] Stargate_Gate -> *Stargate_Gate_State_Definitions_Dialing", 2000);
            assertTrue(s.out("stargate remove gate1").contains("Gate gate1 was removed."));
            // Removing gate1 ends the connection, and its partner gate2 goes from Dialing to
            // DialFail.
            s.await("[block default 40,64,5] *Stargate_Gate_State_Definitions_Dialing -> *Stargate_Gate_State_Definitions_DialFail", 2000);
            assertFalse(file(s, "stargates").contains("gate1"));
            // dhd1 stays in the saved file, but its Gate field is now empty: the DHD is unlinked,
            // not deleted.
            assertTrue(file(s, "dhds").contains("\"Gate\": \"\""));
            assertTrue(s.out("stargate info gate2").contains("State: Free"));
        }
    }

    /** rename (DHD follows, quoted names); invalid, taken and busy refused. */
    @Test
    void renameRefusesInvalidTakenBusy() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40);
            s.run("place alice Stargate_DHD 2 64 5");
            // The quotes let the new name contain a space; the DHD link follows the rename, as
            // both info and dhds.json show.
            assertTrue(s.out("stargate rename gate1 \"my gate\"").contains("The gate is now my gate."));
            assertTrue(s.out("stargate info \"my gate\"").contains("DHD: dhd1"));
            assertTrue(file(s, "dhds").contains("\"Gate\": \"my gate\""));
            // a41 is 41 characters, the longest allowed; a41 + "a" is 42, one over the limit.
            String a41 = "a".repeat(41);
            // The empty name and the 42-character name must each print the length message; {2} in
            // the regex requires two occurrences in the combined output.
            assertTrue(s.out("stargate rename \"my gate\" \"\"", "stargate rename \"my gate\" " + a41 + "a")
                    .matches("(?s)(.*Use 1 to 41 characters.){2}.*"));
            // gate2 may not take "my gate", which gate1 already holds.
            assertTrue(s.out("stargate rename gate2 \"my gate\"").contains("Another gate has this name."));
            s.run("as alice stargate dial gate2 \"my gate\"");
            // Now that gate2 is in a connection with "my gate", gate2 can't be renamed.
            assertTrue(s.out("stargate rename gate2 gate9").contains("A gate in a connection can't be renamed."));
            s.run("stargate close gate2");
            // Closing the connection freed both gates, so renaming "my gate" to the 41-character
            // name succeeds.
            assertTrue(s.out("stargate rename \"my gate\" " + a41).contains("The gate is now " + a41));
            // gate2 kept its own name, and the old name "my gate" is gone from the saved file.
            assertTrue(file(s, "stargates").contains("\"gate2\"") && !file(s, "stargates").contains("my gate"));
        }
    }

    /** purge previews ghost gates and dead/orphan DHDs, --confirm removes them. */
    @Test
    void purgePreviewsThenRemoves() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0, 40, 80);
            // dhd1 links to gate1 and dhd2 to gate3; removing gate3 leaves dhd2 without a gate,
            // and clearing the block at 40 64 5 leaves gate2 registered with no block.
            s.run("place alice Stargate_DHD 2 64 5", "place alice Stargate_DHD 82 64 5", "stargate remove gate3",
                    "setblock default 40 64 5 Empty", "stargate purge");
            // Without --confirm, purge only reports gate2 and dhd2, and both stay in the files.
            s.await("1 gates and 1 DHDs would be removed.", 5000);
            s.await("[chat console] Gate gate2", 1000);
            s.await("[chat console] DHD dhd2", 1000);
            assertTrue(file(s, "stargates").contains("gate2") && file(s, "dhds").contains("dhd2"));
            // --confirm removes the same two, while gate1 and dhd1 are kept.
            s.run("stargate purge --confirm");
            s.await("Removed 1 gates and 1 DHDs.", 5000);
            assertFalse(file(s, "stargates").contains("gate2") || file(s, "dhds").contains("dhd2"));
            assertTrue(file(s, "stargates").contains("gate1") && file(s, "dhds").contains("dhd1"));
            s.run("stargate purge");
            s.await("[chat console] Nothing to purge", 5000);
        }
    }

    /** Rules of purge: kept/removed gates (cold chunks checked first) and DHDs (orphan, unknown gate, dead, of a ghost). */
    @Test
    void purgeDecidesWhatToKeep() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            // Six gates at x 0 to 200 in steps of 40; the loop places one DHD two blocks east of
            // each gate, so dhd1 to dhd6 link to gate1 to gate6.
            gates(s, 0, 40, 80, 120, 160, 200);
            for (int x = 2; x < 210; x += 40) s.run("place alice Stargate_DHD " + x + " 64 5");
            // After remove gate5, the blocks of gate2 (40) and gate3 (80) are cleared, as are
            // those of dhd3 (82) and dhd4 (122).
            s.run("stargate remove gate5", "setblock default 40 64 5 Empty", "setblock default 80 64 5 Empty",
                    "setblock default 82 64 5 Empty", "setblock default 122 64 5 Empty");
            // The server is stopped before dhds.json is edited; start then reads back a file in
            // which dhd6 names the gate "nowhere", which does not exist.
            s.stop();
            Path dhds = s.run.resolve("universe/dhds.json");
            Files.writeString(dhds, Files.readString(dhds).replace("\"gate6\"", "\"nowhere\""));
            // Dropping the earlier output lets the await below match only text printed after the
            // restart.
            s.clear();
            s.start();
            s.run("stargate purge --confirm");
            // Removed: gate2 and gate3, whose blocks are gone; dhd3 and dhd4, whose blocks are
            // gone; dhd5, left without a gate by remove; and dhd6, which names an unknown gate.
            // gate4 is kept even though its DHD was removed.
            s.await("Removed 2 gates and 4 DHDs.", 15000);
            String g = file(s, "stargates"), d = file(s, "dhds");
            assertTrue(g.contains("gate1") && g.contains("gate4") && g.contains("gate6"), g);
            assertFalse(g.contains("gate2") || g.contains("gate3"), g);
            // dhd2 is kept even though its gate2 was purged; its Gate is now empty, which is where
            // the empty link in the file comes from.
            assertTrue(d.contains("dhd1") && d.contains("dhd2") && d.contains("\"Gate\": \"\""), d);
            assertFalse(d.contains("dhd3") || d.contains("dhd4") || d.contains("dhd5") || d.contains("dhd6"), d);
        }
    }

    /** reload re-reads the file (new values live, clamped count); missing file reported. */
    @Test
    void reloadRereadsConfig() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0);
            // With the default config, map shows alice a marker for gate1.
            assertTrue(s.out("map alice").contains("[marker alice]"));
            Path cfg = s.run.resolve("mods/com.zensavia_Stargate/stargate_config.json");
            // The new file turns markers off and sets a 2-second duration; reload must report
            // exactly one entry fixed.
            Files.writeString(cfg, "{\"MapMarkersEnabled\": false, \"ConnectionDurationSeconds\": 2}");
            assertTrue(s.out("stargate reload").contains("[chat console] 1 entries fixed."));
            // The new MapMarkersEnabled takes effect at once, without a restart.
            assertFalse(s.out("map alice").contains("[marker alice]"));
            Files.delete(cfg);
            // With the config file deleted, reload reports a failure.
            assertTrue(s.out("stargate reload").contains("[chat console] Reload failed"));
        }
    }

    /** dhd remove removes a DHD; unknown id warned. */
    @Test
    void dhdRemove() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice");
            gates(s, 0);
            s.run("place alice Stargate_DHD 2 64 5");
            assertTrue(s.out("stargate dhd remove dhd1").contains("DHD dhd1 was removed."));
            assertFalse(file(s, "dhds").contains("dhd1"));
            // Removing the DHD also clears gate1's DHD link.
            assertTrue(s.out("stargate info gate1").contains("DHD: None"));
            // Only dhd1 was ever created, so dhd9 is unknown.
            assertTrue(s.out("stargate dhd remove dhd9").contains("[chat console] Unknown DHD"));
        }
    }

    /** every admin command refused for a non-op player, nothing changed; the console passes. */
    @Test
    void adminCommandsNeedPermission() throws Exception {
        try (Server s = new Server(dir, null)) {
            // alice is op and bob is not.
            s.run("join alice", "op alice", "join bob");
            gates(s, 0, 40, 80);
            // Sets up something for each command to act on: a DHD, a gate with no block for purge
            // to find, and a live dial from gate1 to gate2.
            s.run("place alice Stargate_DHD 2 64 5", "setblock default 80 64 5 Empty", "as alice stargate dial gate1 gate2");
            // Snapshots of the saved files, compared at the end to show that none of bob's
            // commands changed them.
            String g = file(s, "stargates"), d = file(s, "dhds");
            // This config turns markers off, but only reload would apply it, so bob still seeing a
            // marker below shows his reload was refused.
            Files.writeString(s.run.resolve("mods/com.zensavia_Stargate/stargate_config.json"), "{\"MapMarkersEnabled\": false}");
            s.clear();
            String out = s.out("as bob stargate remove gate1", "as bob stargate rename gate1 x", "as bob stargate tp gate1",
                    "as bob stargate dial gate2 gate1", "as bob stargate close gate1", "as bob stargate menu gate1",
                    "as bob stargate purge --confirm", "as bob stargate reload", "as bob stargate dhd remove dhd1");
            // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
            // is the number of denial toasts: nine commands, nine toasts.
            assertEquals(9, out.split("\\[toast bob Danger\\] No permission", -1).length - 1, out);
            assertTrue(s.out("stargate info gate1").contains("State: Dialing gate2"));
            assertTrue(s.out("map bob").contains("[marker bob]"));
            // The console's own purge reaches the preview, so the check that stopped bob lets the
            // console through.
            s.run("stargate purge");
            s.await("would be removed", 5000);
            // No teleport from tp and no page from menu reached bob.
            assertFalse(s.printed("[teleport bob]") || s.printed("[page bob"));
            assertEquals(g, file(s, "stargates"));
            assertEquals(d, file(s, "dhds"));
        }
    }
}
