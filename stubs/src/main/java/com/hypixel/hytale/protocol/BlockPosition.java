/* Stand-in for the host's BlockPosition packet type (stubs/, not the real server): an integer block position. */
package com.hypixel.hytale.protocol;

public class BlockPosition {
    public int x;
    public int y;
    public int z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
