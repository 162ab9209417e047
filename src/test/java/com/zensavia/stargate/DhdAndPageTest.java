/*
 * Tests placing, breaking and using a DHD, and the dial page it opens, against a Server in a
 * temporary directory. twoGates puts gate1 at x 0 and gate2 at x 40 with alice and bob joined, and
 * makes neither of them op. The tests then use blocks, type into inputs and click page elements,
 * matching the printed UI updates and toasts.
 */
package com.zensavia.stargate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DhdAndPageTest {
    @TempDir
    Path dir;

    static Server twoGates(Path dir, String config) throws Exception {
        Server s = new Server(dir, config);
        s.run("join alice", "join bob", "place alice Stargate_Gate 0 64 5", "close alice",
                "place alice Stargate_Gate 40 64 5", "close alice");
        return s;
    }

    /** a DHD links to the nearest gate without DHD; refused when none is in range or all are taken. */
    @Test
    void placeDhd() throws Exception {
        // The link radius is set to 30 blocks.
        try (Server s = twoGates(dir, "{\"DhdLinkRadius\": 30}")) {
            // dhd1 at x 25 is 15 blocks from gate2 and 25 from gate1, so it links to gate2; dhd2
            // at x 15 is nearest gate1, which is still free.
            s.run("place alice Stargate_DHD 25 64 5", "place alice Stargate_DHD 15 64 5");
            assertTrue(s.out("stargate info gate2").contains("DHD: dhd1"));
            assertTrue(s.out("stargate info gate1").contains("DHD: dhd2"));
            // At x 20 both gates are in range, but both already have a DHD.
            String taken = s.out("place alice Stargate_DHD 20 64 5");
            assertTrue(taken.contains("[toast alice Warning] No free gate | Every nearby gate already has a DHD."), taken);
            String none = s.out("place alice Stargate_DHD 100 64 100");
            assertTrue(none.contains("[toast alice Warning] No gate nearby | No gate within 30 blocks."), none);
            // A refused placement leaves no block change, and only the two DHDs are registered.
            assertFalse(taken.contains("[block") || none.contains("[block"));
            assertEquals(2, StargatePlugin.getDhds().all().size());
        }
    }

    /** breaking a DHD removes it; without edit rights on its gate the break is cancelled. */
    @Test
    void breakDhd() throws Exception {
        try (Server s = twoGates(dir, null)) {
            s.run("place alice Stargate_DHD 2 64 5");
            // bob has no edit rights on alice's gate, so his break is cancelled and the block is
            // still a Stargate_DHD.
            String denied = s.out("break bob 2 64 5", "block default 2 64 5");
            assertTrue(denied.contains("[toast bob Warning] Not allowed") && denied.endsWith("] Stargate_DHD"), denied);
            String broken = s.out("break alice 2 64 5", "stargate info gate1");
            assertTrue(broken.contains("Stargate_DHD -> Empty") && broken.contains("DHD: None"), broken);
            assertTrue(StargatePlugin.getDhds().all().isEmpty());
        }
    }

    /** using a DHD opens its gate's dial page, registers a set-block DHD, relinks an orphan DHD. */
    @Test
    void useDhd() throws Exception {
        // Radius 20: the DHD at z 17 is 12 blocks from gate1 (z 5) and 16 from gate2 (z 33), so it
        // links to gate1.
        try (Server s = new Server(dir, "{\"DhdLinkRadius\": 20}")) {
            s.run("join alice", "place alice Stargate_Gate 0 64 5", "close alice",
                    "place alice Stargate_Gate 0 64 33", "close alice", "place alice Stargate_DHD 0 64 17");
            assertTrue(s.out("use alice 0 64 17", "close alice").contains("#GateName.Text=gate1;"));
            // Breaking gate1 leaves the DHD without a gate; using it relinks it to gate2, which is
            // 16 blocks away and in range.
            String relinked = s.out("break alice 0 64 5", "use alice 0 64 17", "close alice", "stargate info gate2");
            assertTrue(relinked.contains("#GateName.Text=gate2;") && relinked.contains("DHD: dhd1"), relinked);
            // setblock places a DHD block that is not registered; the gate placed at x 40 takes
            // the freed name gate1, and using the block registers it as dhd2 linked to that gate.
            s.run("place alice Stargate_Gate 40 64 5", "close alice", "setblock default 42 64 5 Stargate_DHD");
            String first = s.out("use alice 42 64 5", "stargate info gate1");
            assertTrue(first.contains("#GateName.Text=gate1;") && first.contains("DHD: dhd2"), first);
        }
    }

    /** dial page select, search, Dial, Settings (editor, busy, non-editor) and Shutdown. */
    @Test
    void dialPage() throws Exception {
        try (Server s = twoGates(dir, "{\"ConnectionDurationSeconds\": 5}")) {
            // gate3 is at x 80; the DHD at x 2 links to gate1.
            s.run("place alice Stargate_Gate 80 64 5", "close alice", "place alice Stargate_DHD 2 64 5");
            String page = s.out("use alice 2 64 5");
            // The list leaves out gate1, the page's own gate, and shows gate2 and then gate3.
            assertTrue(page.contains("#GateList[0] #Row.Text=gate2;") && page.contains("#GateList[1] #Row.Text=gate3;"), page);
            // The search ignores case and filters the list down to gate3.
            String found = s.out("type alice #SearchInput GATE3");
            assertTrue(found.contains("#GateList[0] #Row.Text=gate3;") && !found.contains("gate2"), found);
            assertTrue(s.out("click alice #GateList[0] #Row").contains("append #GateList Pages/StargateGateEntrySelected.ui"));
            // Dialing the selected gate3 closes the page, and gate3's block enters Dialing.
            assertTrue(s.out("click alice #DialButton").contains("[page alice close]"));
            s.await("[block default 80,64,5] Stargate_Gate -> *Stargate_Gate_State_Definitions_Dialing", 2000);
            assertTrue(s.out("use alice 2 64 5").contains("#ShutdownButton.Disabled=false"));
            assertTrue(s.out("click alice #SettingsButton").contains("[page alice open] append Pages/StargateNamePage.ui"));
            // The gate is in a connection, so Save is refused and the name page stays open.
            String busy = s.out("type alice #NameInput earth", "click alice #SaveButton");
            assertTrue(busy.contains("[toast alice Warning] Gate busy") && !busy.contains("[page alice close]"), busy);
            s.run("close alice", "use alice 2 64 5");
            // Shutdown ends the dial, disables the button, and gate1 goes to DialFail.
            assertTrue(s.out("click alice #ShutdownButton").contains("#ShutdownButton.Disabled=true"));
            s.await("[block default 0,64,5] *Stargate_Gate_State_Definitions_Dialing -> *Stargate_Gate_State_Definitions_DialFail", 2000);
            // bob gets the page, but with Settings disabled, and his click on it is refused.
            assertTrue(s.out("use bob 2 64 5").contains("#SettingsButton.Disabled=true"));
            String denied = s.out("click bob #SettingsButton");
            assertTrue(denied.contains("[toast bob Warning] Not allowed") && !denied.contains("StargateNamePage"), denied);
        }
    }
}
