/*
 * Stand-in for the host's World (stubs/, not the real server): one world with its own thread. The
 * thread runs queued tasks and a tick every 50 ms: the registered ticking systems over matching
 * entities, then the pending Teleport components (riders move with their mount). Blocks live in
 * the chunk store; a chunk loads on request, and around a player who joins or moves.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.standin.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.joml.Vector3d;

public class World implements Executor {
    private final String name;
    private final HytaleLogger logger;
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final WorldMapManager worldMapManager = new WorldMapManager();
    private final ScheduledExecutorService executor;
    private volatile Thread worldThread;

    public World(String name) {
        this.name = name;
        this.logger = new HytaleLogger();
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
    }

    public void start() {
        executor.scheduleAtFixedRate(() -> guarded(this::tick), 50, 50, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        executor.shutdownNow();
    }

    public String getName() {
        return name;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public WorldMapManager getWorldMapManager() {
        return worldMapManager;
    }

    public List<PlayerRef> getPlayerRefs() {
        List<PlayerRef> out = new ArrayList<>();
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.query(PlayerRef.getComponentType())) {
            out.add(store.getComponent(ref, PlayerRef.getComponentType()));
        }
        return out;
    }

    @Override
    public void execute(Runnable task) {
        try {
            executor.execute(() -> guarded(task));
        } catch (RejectedExecutionException ignored) {
            // world stopped
        }
    }

    /** Runs the task on this world's thread and waits for it (stand-in console helper). */
    public void runAndWait(Runnable task) {
        if (Thread.currentThread() == worldThread) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
            } finally {
                done.complete(null);
            }
        });
        done.orTimeout(30, TimeUnit.SECONDS).exceptionally(t -> null).join();
    }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            logger.at(Level.SEVERE).log("task failed: %s", t);
        }
    }

    // ---- blocks ----

    public BlockSection section(int x, int z) {
        Ref<ChunkStore> ref = chunkStore.load(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        return chunkStore.getStore().getComponent(ref, BlockSection.getComponentType());
    }

    public String getBlockId(int x, int y, int z) {
        return section(x, z).cell(x, y, z).id();
    }

    public void setBlock(int x, int y, int z, String id, int rotation) {
        String old = section(x, z).set(x, y, z, id, rotation);
        Host.out("[block " + name + " " + x + "," + y + "," + z + "] " + old + " -> " + id);
    }

    /** Loads the chunks within two chunks of a position, as around a player. */
    public void loadAround(Vector3d p) {
        int cx = ChunkUtil.chunkCoordinate((int) Math.floor(p.x));
        int cz = ChunkUtil.chunkCoordinate((int) Math.floor(p.z));
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) chunkStore.load(ChunkUtil.indexChunk(cx + dx, cz + dz));
        }
    }

    // ---- tick ----

    private void tick() {
        Store<EntityStore> store = entityStore.getStore();
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>();
        for (EntityTickingSystem<EntityStore> system : Host.tickingSystems()) {
            List<Ref<EntityStore>> refs = store.query(system.getQuery());
            ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, refs);
            for (int i = 0; i < refs.size(); i++) {
                try {
                    system.tick(0.05f, i, chunk, store, buffer);
                } catch (Throwable t) {
                    logger.at(Level.SEVERE).log("system %s failed: %s", system.getClass().getSimpleName(), t);
                }
            }
        }
        for (Ref<EntityStore> ref : store.query(Teleport.getComponentType())) {
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            store.tryRemoveComponent(ref, Teleport.getComponentType());
            moveWithRiders(ref, teleport.getWorld(), teleport.getTransform(), true);
        }
    }

    /**
     * Moves an entity, and whoever rides it, to a point of a world (this one or another); a
     * teleport prints its line, a console move does not.
     */
    public void moveWithRiders(Ref<EntityStore> ref, World target, Transform to, boolean teleport) {
        Store<EntityStore> store = ref.getStore();
        List<Ref<EntityStore>> riders = new MountedByComponent(ref).getPassengers();
        for (Ref<EntityStore> r : store.query(Player.getComponentType())) {
            if (store.getComponent(r, Player.getComponentType()).getMountEntityId() == ref.getIndex()) riders.add(r);
        }
        move(ref, target, to, teleport);
        for (Ref<EntityStore> r : riders) move(r, target, to, teleport);
    }

    private void move(Ref<EntityStore> ref, World target, Transform to, boolean teleport) {
        Store<EntityStore> store = ref.getStore();
        if (target != null && target != this) store.transfer(ref, target.getEntityStore().getStore());
        World now = target != null ? target : this;
        TransformComponent tc = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (tc != null) {
            tc.getPosition().set(to.getPosition());
            tc.setRotation(to.getRotation());
        }
        Vector3d p = to.getPosition();
        if (teleport) {
            Host.out("[teleport " + Host.nameOf(ref) + "] " + now.getName() + " " + Host.xyz(p.x, p.y, p.z)
                    + " yaw=" + Math.floorMod(Math.round(Math.toDegrees(to.getRotation().yaw())), 360));
        }
        if (ref.getStore().getComponent(ref, Player.getComponentType()) != null) now.loadAround(p);
    }
}
