/* Stand-in for the host's BlockSection component (stubs/, not the real server): the blocks of one loaded chunk column, by block id and rotation. */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>("BlockSection");

    /** One placed block. */
    public record Cell(String id, int rotation) {}

    private final Map<Long, Cell> cells = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFF) << 42) | ((long) (y & 0xFFFFF) << 22) | (z & 0x3FFFFF);
    }

    public Map<Long, Cell> cells() {
        return cells;
    }

    public Cell cell(int x, int y, int z) {
        Cell c = cells.get(key(x, y, z));
        return c != null ? c : new Cell("Empty", 0);
    }

    /** The block type index at x,y,z (Empty where nothing was placed). */
    public int get(int x, int y, int z) {
        return BlockType.getAssetMap().getIndex(cell(x, y, z).id());
    }

    public int getRotationIndex(int x, int y, int z) {
        return cell(x, y, z).rotation();
    }

    /** Sets a block and returns the id that was there. */
    public String set(int x, int y, int z, String id, int rotation) {
        Cell old = "Empty".equals(id) ? cells.remove(key(x, y, z)) : cells.put(key(x, y, z), new Cell(id, rotation));
        return old != null ? old.id() : "Empty";
    }
}
