/* Stand-in for the host's ChunkStore (stubs/, not the real server): chunk columns of a world; a column loads on request, unloaded ones read as null. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store = new Store<>(this);
    /** Every column with blocks, loaded or not (the saved world). */
    private final Map<Long, BlockSection> columns = new ConcurrentHashMap<>();
    private final Map<Long, Ref<ChunkStore>> loaded = new ConcurrentHashMap<>();

    public ChunkStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public Map<Long, BlockSection> columns() {
        return columns;
    }

    public synchronized Ref<ChunkStore> load(long index) {
        Ref<ChunkStore> ref = loaded.get(index);
        if (ref == null) {
            ref = store.addEntity();
            store.putComponent(ref, BlockSection.getComponentType(), columns.computeIfAbsent(index, i -> new BlockSection()));
            loaded.put(index, ref);
        }
        return ref;
    }

    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        return CompletableFuture.completedFuture(load(index));
    }

    /** The loaded column holding the block, or null while it is not loaded. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return loaded.get(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
    }
}
