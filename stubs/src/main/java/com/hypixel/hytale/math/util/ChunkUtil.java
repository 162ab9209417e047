/* Stand-in for the host's ChunkUtil (stubs/, not the real server): chunk columns are 32 blocks wide. */
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
