/*
 * Checks the plugin's rules directly through its registries and config codec, with no player
 * actions involved except in the edit-rights test. Each test starts a Server in a fresh folder,
 * adds gates or DHDs with the `at` and `gate` helpers, and asserts the result codes or lookups.
 * `StargateRegistry.add` and `DhdRegistry.add` take a distance or radius argument directly, so the
 * distance rules are tested apart from the config. The edit-rights test changes `PlayerEditMode`
 * mid-test by rewriting the config file and running `stargate reload` through `mode`.
 */
package com.zensavia.stargate;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.zensavia.stargate.config.StargateConfig;
import com.zensavia.stargate.config.StargateConfig.EditMode;
import com.zensavia.stargate.config.StargateConfig.HudVisibility;
import com.zensavia.stargate.gate.DhdRegistry;
import com.zensavia.stargate.gate.Gate;
import com.zensavia.stargate.gate.StargateRegistry;
import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.zensavia.stargate.gate.StargateRegistry.AddResult.*;
import static org.junit.jupiter.api.Assertions.*;

class RulesTest {
    /**
     * JUnit gives each test its own empty folder, so config and saved gate files from one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Every test position sits at height 64 with zero rotation, so only x and z vary and distances
     * in these tests are horizontal.
     */
    static Transform at(double x, double z) {
        return new Transform(new Vector3d(x, 64, z), new Rotation3f(0f, 0f, 0f));
    }

    /**
     * Creator is "alice" and the owner UUID is empty, so these gates have no UUID owner.
     */
    static Gate gate(String name, String world, double x, double z) {
        return new Gate(name, world, "alice", "", at(x, z));
    }

    /** Config rule: sanitize clamps and counts out-of-range values, NaN exit distance, enum strings. */
    @Test
    void configClampingAndEnums() {
        // ConnectionDurationSeconds 2 becomes 5, DhdLinkRadius 0 becomes 1, MinGateDistance 5000
        // becomes 1000, MaxGatesPerPlayer -3 becomes 0, TravelFadeLeadMillis 5000 becomes 2000,
        // HudNearbyRadius 300 becomes 256, and NaN ExitDistance becomes 1.0; that makes seven
        // counted fixes.
        StargateConfig c = StargateConfig.CODEC.decode(BsonDocument.parse("{ConnectionDurationSeconds: 2, "
                + "DhdLinkRadius: 0, MinGateDistance: 5000, MaxGatesPerPlayer: -3, TravelFadeLeadMillis: 5000, "
                + "HudNearbyRadius: 300, ExitDistance: NaN, PlayerEditMode: ' all ', HudVisibility: 'initiator '}"));
        // The padded or lower-case enum strings (' all ', 'initiator ') are still recognised, so
        // they are not counted among the seven.
        assertEquals(7, c.sanitize());
        assertEquals(5, c.getConnectionDurationSeconds());
        assertEquals(1, c.getDhdLinkRadius());
        assertEquals(1000, c.getMinGateDistance());
        assertEquals(0, c.getMaxGatesPerPlayer());
        assertEquals(2000, c.getTravelFadeLeadMillis());
        assertEquals(256, c.getHudNearbyRadius());
        assertEquals(1.0, c.getExitDistance());
        assertEquals(EditMode.ALL, c.getEditMode());
        assertEquals(HudVisibility.INITIATOR, c.getHudVisibility());
        // Encoding writes the canonical upper-case enum names, not the padded input strings.
        BsonDocument saved = StargateConfig.CODEC.encode(c).asDocument();
        assertEquals("ALL", saved.getString("PlayerEditMode").getValue());
        assertEquals("INITIATOR", saved.getString("HudVisibility").getValue());
        StargateConfig u = StargateConfig.CODEC.decode(BsonDocument.parse(
                "{PlayerEditMode: 'admin', HudVisibility: 'everyone', ExitDistance: 7.5, DhdLinkRadius: 70}"));
        // Four fixes: unknown 'admin' falls back to OWN, unknown 'everyone' falls back to NEARBY,
        // ExitDistance 7.5 is capped at 5.0, and DhdLinkRadius 70 is capped at 64.
        assertEquals(4, u.sanitize());
        assertEquals(EditMode.OWN, u.getEditMode());
        assertEquals(HudVisibility.NEARBY, u.getHudVisibility());
        assertEquals(5.0, u.getExitDistance());
        assertEquals(64, u.getDhdLinkRadius());
        // Every value here sits exactly on a bound (5, 64, 0, 0, 0.5), and 'none' differs from an
        // enum name only by case, so nothing is counted.
        StargateConfig edge = StargateConfig.CODEC.decode(BsonDocument.parse("{ConnectionDurationSeconds: 5, "
                + "DhdLinkRadius: 64, MaxGatesPerPlayer: 0, TravelFadeLeadMillis: 0, ExitDistance: 0.5, "
                + "HudVisibility: 'none', PlayerEditMode: 'NONE'}"));
        assertEquals(0, edge.sanitize());
        assertEquals(EditMode.NONE, edge.getEditMode());
        // An empty document takes all defaults, and the defaults are themselves in range.
        assertEquals(0, StargateConfig.CODEC.decode(new BsonDocument()).sanitize());
    }

    /** Gate add rules: name taken ignoring case, same chunk with floored negatives, too close, other world free. */
    @Test
    void gateAddRules() throws Exception {
        try (Server s = new Server(dir, null)) {
            StargateRegistry r = StargatePlugin.getRegistry();
            assertEquals(OK, r.add(gate("Alpha", "default", 0.5, 5.5), 25, true));
            // The name check ignores case, so "ALPHA" collides with "Alpha" even though it is far
            // away.
            assertEquals(NAME_TAKEN, r.add(gate("ALPHA", "default", 500, 500), 25, true));
            assertEquals(OK, r.add(gate("neg", "default", -5, -5), 1, true));
            // Chunks are 32 blocks wide and floored: x -5 and -30 both give chunk -1, and z -5 and
            // -2 both give chunk -1.
            assertEquals(SAME_CHUNK, r.add(gate("neg2", "default", -30, -2), 1, true));
            // The distance from Alpha is exactly 32, so a minimum of 32.1 refuses it and 32 on the
            // next line accepts it; the bound is inclusive. Chunk 1 against chunk 0 also shows the
            // chunk width cannot be 64.
            assertEquals(TOO_CLOSE, r.add(gate("b", "default", 32.5, 5.5), 32.1, true));
            assertEquals(OK, r.add(gate("b", "default", 32.5, 5.5), 32, true));
            // Point (0.5, 30.5) is in Alpha's chunk (0, 0) yet is accepted when the last argument
            // is false, so false skips the same-chunk test. Its distance of exactly 25 also
            // passes.
            assertEquals(OK, r.add(gate("c", "default", 0.5, 30.5), 25, false));
            // Gates in another world are not compared, even with a minimum distance of 1000.
            assertEquals(OK, r.add(gate("d", "other", 0.5, 5.5), 1000, true));
            // An accepted add is written to universe/stargates.json without any further call.
            assertTrue(Files.readString(dir.resolve("universe/stargates.json")).contains("\"neg\""));
        }
    }

    /** DHD link rule: nearest free gate of the DHD's world, radius inclusive, taken vs none in range. */
    @Test
    void dhdLinkChoice() throws Exception {
        try (Server s = new Server(dir, null)) {
            StargatePlugin.getRegistry().add(gate("g1", "default", 0.5, 5.5), 1, true);
            StargatePlugin.getRegistry().add(gate("g2", "default", 40.5, 5.5), 1, true);
            StargatePlugin.getRegistry().add(gate("g3", "other", 25.5, 5.5), 1, true);
            DhdRegistry d = StargatePlugin.getDhds();
            // From x 25.5, g1 is 25 away and g2 is 15 away, so the nearest one, g2, is chosen. g3
            // is at distance 0 but lies in another world.
            assertEquals("g2", d.add("default", at(25.5, 5.5), 40).dhd().getGateName());
            // g2 is 5 away and already taken while g1 is out of range, so the result is "already
            // linked" rather than "no gate".
            assertEquals(DhdRegistry.AddResult.GATE_ALREADY_LINKED, d.add("default", at(35.5, 5.5), 10).result());
            // Both gates are 20 away, outside radius 10.
            assertEquals(DhdRegistry.AddResult.NO_GATE_IN_RANGE, d.add("default", at(20.5, 5.5), 10).result());
            // g1 is exactly 10 away, so the radius is inclusive.
            assertEquals("g1", d.add("default", at(10.5, 5.5), 10).dhd().getGateName());
            // Both gates are in range but both are already linked.
            assertEquals(DhdRegistry.AddResult.GATE_ALREADY_LINKED, d.add("default", at(20.5, 5.5), 40).result());
            assertEquals("g3", d.add("other", at(0.5, 5.5), 40).dhd().getGateName());
        }
    }

    /** Lookup rule: find strips quotes and spaces, ignores case, retries underscores as spaces. */
    @Test
    void findAndUnquote() throws Exception {
        try (Server s = new Server(dir, null)) {
            StargateRegistry r = StargatePlugin.getRegistry();
            r.add(gate("Stargate Earth", "default", 0.5, 5.5), 1, true);
            r.add(gate("Abydos", "default", 100.5, 5.5), 1, true);
            // Outer spaces and the surrounding quotes are stripped, and the name matches
            // regardless of case.
            assertEquals("Stargate Earth", r.find(" \"stargate EARTH\" ").getName());
            // With no gate named with an underscore, underscores are retried as spaces.
            assertEquals("Stargate Earth", r.find("Stargate_Earth").getName());
            assertEquals("Abydos", r.find("ABYDOS").getName());
            // A lone opening quote is not stripped, so the name does not match.
            assertNull(r.find("\"Abydos"));
            assertNull(r.find(null));
            // Once a gate literally named with an underscore exists, the exact name wins over the
            // underscore-to-space retry.
            r.add(gate("Stargate_Earth", "default", 200.5, 5.5), 1, true);
            assertEquals("Stargate_Earth", r.find("\"Stargate_Earth\"").getName());
            // Spaces are trimmed both outside and inside the quotes.
            assertEquals("Earth", StargateRegistry.unquote("  \" Earth \"  "));
            // A single quote character is not a quoted pair and is returned unchanged.
            assertEquals("\"", StargateRegistry.unquote("\""));
            assertEquals("", StargateRegistry.unquote(null));
        }
    }

    /** Edit rule: admins always, unowned gates only admins, owner by UUID under OWN, nobody under NONE, all under ALL. */
    @Test
    void editRights() throws Exception {
        // Only carol is an operator; the test starts in OWN mode.
        try (Server s = new Server(dir, "{\"PlayerEditMode\": \"OWN\"}")) {
            s.run("join alice", "join bob", "join carol", "op carol");
            PlayerRef alice = ref("alice"), bob = ref("bob"), carol = ref("carol");
            // The creator name says bob but the UUID is alice's, and the UUID decides.
            Gate owned = new Gate("a", "default", "bob", alice.getUuid().toString(), at(0, 0));
            // With an empty owner UUID, a creator name matching the player grants editing.
            Gate byName = new Gate("b", "default", "alice", "", at(0, 0));
            // A creator name matching no player and an empty UUID leave the gate to admins only.
            Gate unowned = new Gate("c", "default", "?", "", at(0, 0));
            assertTrue(Perms.canEdit(alice, owned) && !Perms.canEdit(bob, owned));
            assertTrue(Perms.canEdit(alice, byName) && !Perms.canEdit(bob, byName));
            assertTrue(Perms.canEdit(carol, unowned) && !Perms.canEdit(alice, unowned));
            mode(s, "ALL");
            // ALL opens owned gates to everyone but still keeps unowned ones admin-only.
            assertTrue(Perms.canEdit(bob, owned) && !Perms.canEdit(bob, unowned));
            mode(s, "NONE");
            // NONE blocks even the UUID owner, while the admin keeps rights on every gate.
            assertFalse(Perms.canEdit(alice, owned));
            assertTrue(Perms.canEdit(carol, owned) && Perms.canEdit(carol, unowned));
        }
    }

    /**
     * Only players who have joined world "default" are found; any other name throws.
     */
    static PlayerRef ref(String name) {
        return Universe.get().getWorld("default").getPlayerRefs().stream()
                .filter(p -> p.getUsername().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Writes only PlayerEditMode, so other settings go back to their defaults on reload. `valueOf`
     * needs the exact upper-case name passed in.
     */
    static void mode(Server s, String mode) throws Exception {
        Files.writeString(s.run.resolve("mods/com.zensavia_Stargate/stargate_config.json"),
                "{\"PlayerEditMode\": \"" + mode + "\"}");
        s.run("stargate reload");
        assertEquals(EditMode.valueOf(mode), StargatePlugin.settings().getEditMode());
    }
}
