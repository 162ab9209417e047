/*
 * Drives and inspects the gate block in the world through the world's chunk store. preload asks
 * for the chunks around a gate and returns a future that never fails. setState resolves the
 * requested state variant and writes it on the world thread, retrying through preload plus a 500
 * ms delay while the section is not loaded. The check methods return a three-valued Boolean in
 * which null means undetermined, and checkGateBlock repeats the check until it gets a definite
 * answer or runs out of attempts.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Switches the visual state of the gate block {@value #BASE_BLOCK_ID} at the
 * gate position by setting its block interaction state, and checks which
 * block is currently at that position.
 */
public class GateAnimations {

    /** Asset ID of the base gate block. */
    private static final String BASE_BLOCK_ID = "Stargate_Gate";
    /**
     * State used whenever setState is given "default".
     */
    private static final String INACTIVE_STATE = "Inactive";
    /** Retry limit while the chunk is not loaded (retries are 500 ms apart). */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Loads the chunks around the gate, within {@code radius} chunks, on the
     * gate's world thread. The future completes once the loads have finished,
     * failed, or when nothing can be loaded.
     */
    public static CompletableFuture<Void> preload(@Nonnull Gate gate, int radius) {
        // This future is only ever completed normally, even on failure, so callers chained with
        // thenRun always continue.
        CompletableFuture<Void> done = new CompletableFuture<>();
        World world = Universe.get().getWorld(gate.getWorld());
        if (world == null || gate.getTransform() == null) {
            done.complete(null);
            return done;
        }

        Vector3d p = gate.getTransform().getPosition();
        // The position is floored before the chunk conversion so negative fractional coordinates
        // land in the right chunk, for example x = -0.5 becomes block -1.
        int cx = ChunkUtil.chunkCoordinate((int) Math.floor(p.x));
        int cz = ChunkUtil.chunkCoordinate((int) Math.floor(p.z));

        world.execute(() -> {
            try {
                ChunkStore chunkStore = world.getChunkStore();
                List<CompletableFuture<?>> loads = new ArrayList<>();
                // Covers a (2r+1) by (2r+1) square of chunks: radius 0 loads only the gate's
                // chunk, radius 2 loads 25.
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        loads.add(chunkStore.getChunkReferenceAsync(ChunkUtil.indexChunk(cx + dx, cz + dz)));
                    }
                }
                // allOf fails if any single load fails; whenComplete still completes done after
                // logging the error.
                CompletableFuture.allOf(loads.toArray(new CompletableFuture[0]))
                    .whenComplete((v, error) -> {
                        if (error != null) {
                            world.getLogger().at(Level.WARNING)
                                .log("[Stargate] Preload: failed to load chunks (%s)", error);
                        }
                        done.complete(null);
                    });
            } catch (Throwable t) {
                world.getLogger().at(Level.WARNING).log("[Stargate] Preload: %s", t);
                done.complete(null);
            }
        });
        return done;
    }

    /**
     * Sets the state variant of the gate block; {@code "default"} is an alias
     * for {@value #INACTIVE_STATE}. Loads the chunk and retries if needed.
     */
    public static void setState(@Nonnull Gate gate, @Nonnull String state) {
        // Only the exact string "default" is aliased; any other value is passed through unchanged
        // as the state name.
        String target = "default".equals(state) ? INACTIVE_STATE : state;
        apply(gate, target, 0);
    }

    /**
     * attempt counts retries. Values 0 to 9 may schedule another try, so a gate in an unloaded
     * chunk gets up to eleven tries before the final warning.
     */
    private static void apply(Gate gate, String target, int attempt) {
        World world = Universe.get().getWorld(gate.getWorld());
        if (world == null) {
            return;
        }
        Vector3d p = gate.getTransform().getPosition();
        int x = (int) Math.floor(p.x);
        // The small offset lifts a stored y just below a whole number into that block, for example
        // 63.9999 becomes 64 rather than 63.
        int y = (int) Math.floor(p.y + 0.001d);
        int z = (int) Math.floor(p.z);
        world.execute(() -> {
            ChunkStore chunkStore = world.getChunkStore();
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef != null && sectionRef.isValid()) {
                BlockSection section = chunkStore.getStore()
                    .getComponent(sectionRef, BlockSection.getComponentType());
                if (section == null) {
                    world.getLogger().at(Level.WARNING)
                        .log("[Stargate] setState(%s) %s : block section not found", target, gate.getName());
                    return;
                }
                // Looks up the block type for the value stored at x,y,z in the section; an
                // unresolved value yields null and ends this attempt.
                BlockType current = BlockType.getAssetMap().getAsset(section.get(x, y, z));
                if (current == null) {
                    world.getLogger().at(Level.WARNING)
                        .log("[Stargate] setState(%s) %s : no block at %d,%d,%d", target, gate.getName(), x, y, z);
                    return;
                }
                // Only write a state variant onto the gate block itself (the base
                // block or one of its "*"-prefixed variants); anything else is skipped.
                String currentId = current.getId();
                // The char plus string concatenation forms the prefix "*" followed by the base id.
                if (!currentId.equals(BASE_BLOCK_ID) && !currentId.startsWith('*' + BASE_BLOCK_ID)) {
                    world.getLogger().at(Level.INFO)
                        .log("[Stargate] setState(%s) %s skipped: no gate block left at %d,%d,%d (%s)", target, gate.getName(), x, y, z, currentId);
                    return;
                }
                // Resolve the variant from the base block first, falling back to
                // the block currently in place.
                BlockType base = BlockType.getAssetMap().getAsset(BASE_BLOCK_ID);
                // The variant is asked of the base block first, so the same target state resolves
                // identically whichever variant is currently placed.
                BlockType variant = base != null ? base.getBlockForState(target) : null;
                if (variant == null) {
                    variant = current.getBlockForState(target);
                }
                if (variant == null) {
                    world.getLogger().at(Level.WARNING)
                        .log("[Stargate] setState(%s): variant not found (block %s)", target, current.getId());
                    return;
                }
                // Runs on the world thread because it is inside world.execute; the section
                // reference was obtained in this same task.
                BlockOperations.setBlockInteractionState(chunkStore, sectionRef, x, y, z, variant, target, true);
                world.getLogger().at(Level.INFO).log("[Stargate] state applied: %s %s -> %s", gate.getName(), current.getId(), variant.getId());
            } else if (attempt < MAX_ATTEMPTS) {
                // Chunk/section not loaded: load it, then retry after a delay.
                preload(gate, 0).thenRun(() -> Tasks.schedule(() -> apply(gate, target, attempt + 1), 500L, TimeUnit.MILLISECONDS));
            } else {
                // Reached only when attempt is 10 and the section is still not loaded; no further
                // retry is scheduled.
                world.getLogger().at(Level.WARNING).log("[Stargate] setState(%s): chunk not loaded at %d,%d,%d", target, x, y, z);
            }
        });
    }

    // ---- gate block checks ------------------------------------------------
    //
    // A check that cannot be made (chunk not loaded, section or asset missing)
    // yields null ("unknown"); only a positively detected other block is false.

    /**
     * Checks whether the gate block (the base block or a "*"-prefixed variant
     * of it) is at the gate position. Must run on the world thread.
     *
     * @return {@code true} if the block is in place, {@code false} if not,
     *         {@code null} if it could not be determined.
     */
    public static Boolean isGateBlockPresent(@Nonnull World world, @Nonnull Gate gate) {
        // Any exception, including one caused by a gate without a transform, is reported as
        // undetermined rather than false.
        try {
            Vector3d p = gate.getTransform().getPosition();
            int x = (int) Math.floor(p.x);
            int y = (int) Math.floor(p.y + 0.001d);
            int z = (int) Math.floor(p.z);
            ChunkStore chunkStore = world.getChunkStore();
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null || !sectionRef.isValid()) {
                return null;   // chunk not loaded -> unknown
            }
            BlockSection section = chunkStore.getStore()
                .getComponent(sectionRef, BlockSection.getComponentType());
            if (section == null) {
                return null;   // block section not available -> unknown
            }
            BlockType current = BlockType.getAssetMap().getAsset(section.get(x, y, z));
            if (current == null) {
                return null;   // asset not found -> unknown
            }
            String id = current.getId();
            // True for "Stargate_Gate" itself or any id beginning with "*Stargate_Gate"; any other
            // resolved block gives false.
            return id.equals(BASE_BLOCK_ID) || id.startsWith('*' + BASE_BLOCK_ID);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Asynchronously checks whether the gate block is in place, see
     * {@link #isGateBlockPresent}. Runs on the world thread and retries every
     * 500 ms, up to {@value #MAX_ATTEMPTS} times, while the result is unknown.
     *
     * @return future with {@code true/false/null} ({@code null} = could not be determined).
     */
    public static CompletableFuture<Boolean> checkGateBlock(@Nonnull Gate gate) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Starts at attempt 0 with a future that every path eventually completes.
        checkGateBlock(gate, 0, result);
        return result;
    }

    private static void checkGateBlock(Gate gate, int attempt, CompletableFuture<Boolean> result) {
        World world = Universe.get().getWorld(gate.getWorld());
        // A missing world or transform cannot improve by retrying, so it completes immediately
        // with null.
        if (world == null || gate.getTransform() == null) {
            result.complete(null);
            return;
        }
        try {
            world.execute(() -> {
                Boolean present = isGateBlockPresent(world, gate);
                // Only an undetermined result is retried; true or false completes the future at
                // once, and after the tenth retry null is returned as is.
                if (present == null && attempt < MAX_ATTEMPTS) {
                    Tasks.schedule(() -> checkGateBlock(gate, attempt + 1, result),
                        500L, TimeUnit.MILLISECONDS);
                } else {
                    result.complete(present);
                }
            });
        } catch (Throwable t) {
            result.complete(null);
        }
    }

    /**
     * Whether the block at {@code p} is the {@code Empty} block.
     *
     * @return {@code true/false}, or {@code null} if the chunk is not loaded or
     *         the block could not be resolved.
     */
    public static Boolean isBlockEmpty(@Nonnull World world, @Nonnull Vector3d p) {
        // Uses the same floor and offset rules as the gate checks, so it tests exactly the block
        // those checks would read.
        try {
            int x = (int) Math.floor(p.x);
            int y = (int) Math.floor(p.y + 0.001d);
            int z = (int) Math.floor(p.z);
            ChunkStore chunkStore = world.getChunkStore();
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null || !sectionRef.isValid()) {
                return null;   // chunk not loaded
            }
            BlockSection section = chunkStore.getStore()
                .getComponent(sectionRef, BlockSection.getComponentType());
            if (section == null) {
                return null;
            }
            BlockType current = BlockType.getAssetMap().getAsset(section.get(x, y, z));
            if (current == null) {
                return null;
            }
            // False for any resolved block other than the asset with id "Empty".
            return "Empty".equals(current.getId());
        } catch (Throwable t) {
            return null;
        }
    }
}
