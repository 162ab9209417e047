/*
 * Probes the space where a traveller crosses an active gate and where the traveller comes out.
 * Three gates are placed by command and one gate with an off-axis yaw is registered directly. Two
 * connections are dialed through `ConnectionManager` with a 60-second duration, and the test waits
 * for both origin gates to reach Active. It then asks `GatePassageSystem.findCrossing` which
 * destination a point leads to, testing points just inside and just outside each edge.
 * `exitTransform` is checked for exit position and facing at several yaws.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.zensavia.stargate.Server;
import com.zensavia.stargate.StargatePlugin;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PassageRulesTest {
    @TempDir
    Path dir;

    /**
     * Uses a new passage system with the current settings; returns null when the point is in no
     * active passage.
     */
    static String dest(World w, double x, double y, double z) {
        GatePassageSystem.Crossing c = new GatePassageSystem().findCrossing(w, new Vector3d(x, y, z), StargatePlugin.settings());
        return c == null ? null : c.dest().getName();
    }

    /**
     * The exit keeps the gate's height of 64 and changes only x, z and yaw.
     */
    static void assertExit(Gate g, double d, double x, double z, double yaw) {
        Transform t = GatePassageSystem.exitTransform(g, d);
        assertEquals(x, t.getPosition().x, 1e-4);
        assertEquals(64, t.getPosition().y, 1e-4);
        assertEquals(z, t.getPosition().z, 1e-4);
        assertEquals(yaw, t.getRotation().yaw(), 1e-4);
    }

    /** Rule: the passage box (±2.2 across, ±0.6 deep, -0.2..4.4 high, yaw snapped to 90°), one-way, and the exit ExitDistance in front facing away. */
    @Test
    void passageVolumeAndExit() throws Exception {
        // A 60-second connection keeps both gates open for the whole test.
        try (Server s = new Server(dir, "{\"ConnectionDurationSeconds\":60}")) {
            s.run("join alice", "op alice", "place alice Stargate_Gate 0 64 5", "close alice", "place alice Stargate_Gate 100 64 5",
                    "close alice", "place alice Stargate_Gate 300 64 5", "close alice", "setblock default 200 64 5 Stargate_Gate");
            // Yaw 1.2 rad (about 69°) is not a right angle and tests snapping to 90°.
            Gate skew = new Gate("skew", "default", "t", new Transform(new Vector3d(200.5, 64, 5.5), new Rotation3f(0, 1.2f, 0)));
            assertEquals(StargateRegistry.AddResult.OK, StargatePlugin.getRegistry().add(skew, 25, true));
            ConnectionManager c = StargatePlugin.getConnections();
            c.dial("gate1", "gate2", 60);
            c.dial("skew", "gate3", 60);
            // Both origin gates pass from Kawoosh to Active before any crossing is probed.
            s.await("[block default 200,64,5] *Stargate_Gate_State_Definitions_Kawoosh -> *Stargate_Gate_State_Definitions_Active", 15000);
            s.await("[block default 0,64,5] *Stargate_Gate_State_Definitions_Kawoosh -> *Stargate_Gate_State_Definitions_Active", 2000);
            World w = Universe.get().getWorld("default");
            // Relative to gate1's centre (0.5, 64, 5.5), these points are 2.19 across, 0.19 below,
            // 4.39 above and 0.59 deep, all just inside the box.
            for (double[] p : new double[][]{{2.69, 64, 5.5}, {-1.69, 64, 5.5}, {0.5, 63.81, 6.09}, {0.5, 68.39, 4.91}})
                assertEquals("gate2", dest(w, p[0], p[1], p[2]), p[0] + "," + p[1] + "," + p[2]);
            // These points lie 0.01 past each limit. Gate2 (x 100.5) is a destination only, so its
            // own centre leads nowhere. For the snapped skew gate, depth runs along x and width
            // along z, so x 201.11 is 0.61 deep and z 7.71 is 2.21 across.
            for (double[] p : new double[][]{{2.71, 64, 5.5}, {-1.71, 64, 5.5}, {0.5, 63.79, 5.5}, {0.5, 68.41, 5.5},
                    {0.5, 64, 6.11}, {0.5, 64, 4.89}, {100.5, 64, 5.5}, {201.11, 64, 5.5}, {200.5, 64, 7.71}})
                assertNull(dest(w, p[0], p[1], p[2]), p[0] + "," + p[1] + "," + p[2]);
            // These points are 0.59 deep and 2.19 across on each side of the skew gate, inside its
            // rotated box.
            assertEquals("gate3", dest(w, 201.09, 64, 7.69));
            assertEquals("gate3", dest(w, 199.91, 64, 3.31));
            // The yaw snaps to π/2, so "front" is +x: 200.5 + 1 = 201.5, and the exit yaw is π/2 +
            // π = 1.5π, facing away from the gate.
            assertExit(skew, 1.0, 201.5, 5.5, 1.5 * Math.PI);
            // At yaw 0 the front is +z: 5.5 + 2.5 = 8.0, and the exit faces π.
            assertExit(StargatePlugin.getRegistry().get("gate1"), 2.5, 0.5, 8.0, Math.PI);
            // Yaw -1.7 snaps to -π/2, so the front is -x: 0 - 3 = -3, and -π/2 + π gives an exit
            // yaw of π/2.
            assertExit(new Gate("g", "default", "t", new Transform(new Vector3d(0, 64, 0), new Rotation3f(0, -1.7f, 0))), 3, -3, 0, Math.PI / 2);
        }
    }
}
