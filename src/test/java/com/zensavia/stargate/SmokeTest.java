package com.zensavia.stargate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SmokeTest {
    @TempDir
    Path dir;

    @Test
    void placeCreatesGate() throws Exception {
        try (Server s = new Server(dir, null)) {
            s.run("join alice", "op alice", "place alice Stargate_Gate 0 64 5");
            assertTrue(s.run("stargate list").stream().anyMatch(l -> l.contains("gate1")));
        }
    }
}
