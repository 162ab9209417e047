/*
 * Keeps every DHD in a concurrent map keyed by lower-cased id, and owns the DHD-to-gate link,
 * which lives only in each DHD's gate name. Methods that change links are synchronized and save
 * after each change. add and linkToNearestFreeGate only pick gates that dhdOf reports as free.
 * all, get and dhdOf read the map without the lock. load replaces the map from dhds.json in the
 * universe folder, and save writes the whole map back asynchronously.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.joml.Vector3d;

/**
 * Thread-safe registry of deployed DHDs, persisted as {@code dhds.json}.
 * A DHD stores which gate it dials; the link survives server restarts.
 */
public class DhdRegistry {

    /**
     * Keys pass through key(), so "DHD3" and "dhd3" name the same entry; the concurrent map lets
     * the block systems iterate while another thread changes it.
     */
    private final Map<String, Dhd> dhds = new ConcurrentHashMap<>();
    private final StargateRegistry gates;
    private final HytaleLogger logger;

    public DhdRegistry(@Nonnull StargateRegistry gates, @Nonnull HytaleLogger logger) {
        this.gates = gates;
        this.logger = logger;
    }

    /**
     * Locale.ROOT keeps the lower-casing independent of the server's default locale.
     */
    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the map's live values view, not a copy; callers scan it to match DHDs by position.
     */
    public Collection<Dhd> all() {
        return dhds.values();
    }

    public Dhd get(String id) {
        return dhds.get(key(id));
    }

    /** Finds the DHD currently linked to the given gate name, or null. */
    public Dhd dhdOf(@Nonnull String gateName) {
        // Linear scan returning the first match in map order. An empty gate name would match any
        // unlinked DHD, so callers pass real gate names.
        for (Dhd d : dhds.values()) {
            if (d.getGateName().equalsIgnoreCase(gateName)) {
                return d;
            }
        }
        return null;
    }

    private String freeId() {
        // Picks the lowest unused number: with dhd1..dhd3 present and dhd2 removed, the next id is
        // dhd2. The raw containsKey works because generated ids are already lower case.
        int i = 1;
        while (dhds.containsKey("dhd" + i)) {
            i++;
        }
        return "dhd" + i;
    }

    /** Why registering a DHD failed, so the block place/use system can explain it to the player. */
    public enum AddResult {
        OK, NO_GATE_IN_RANGE, GATE_ALREADY_LINKED
    }

    /** Result of an add attempt; {@code dhd} is non-null only on AddResult.OK. */
    public record AddOutcome(AddResult result, Dhd dhd) {
    }

    /**
     * Registers a DHD bound to the nearest free gate (no DHD yet) within radius. Never unlinks
     * an already-claimed gate.
     */
    public synchronized AddOutcome add(@Nonnull String world, @Nonnull Transform transform, double radius) {
        Vector3d pos = transform.getPosition();

        Gate best = null;
        double bestDist = Double.MAX_VALUE;
        // Set when an in-range gate is skipped only because it is taken, so a failure can be
        // reported as GATE_ALREADY_LINKED instead of NO_GATE_IN_RANGE.
        boolean sawTaken = false;
        for (Gate g : gates.all()) {
            if (!g.getWorld().equals(world)) {
                continue;
            }
            double dist = g.getTransform().getPosition().distance(pos);
            // A gate exactly at the radius still counts; only strictly greater distances are
            // dropped.
            if (dist > radius) {
                continue;
            }
            if (dhdOf(g.getName()) != null) {
                sawTaken = true;
                continue;
            }
            if (dist < bestDist) {
                bestDist = dist;
                best = g;
            }
        }
        if (best == null) {
            // Example: radius 10, gate A 4 away with a DHD, gate B 12 away. A sets sawTaken and B
            // is out of range, so the result is GATE_ALREADY_LINKED.
            return new AddOutcome(sawTaken ? AddResult.GATE_ALREADY_LINKED : AddResult.NO_GATE_IN_RANGE, null);
        }

        // freeId runs under the same lock as the put, so two concurrent adds never receive the
        // same id.
        Dhd dhd = new Dhd(freeId(), world, best.getName(), transform);
        dhds.put(key(dhd.getId()), dhd);
        save();
        return new AddOutcome(AddResult.OK, dhd);
    }

    /** Removes a DHD by id and returns it, or null if it did not exist. Persists on success. */
    public synchronized Dhd remove(@Nonnull String id) {
        // key() makes removal case-insensitive, matching how entries were stored.
        Dhd removed = dhds.remove(key(id));
        if (removed != null) {
            save();
        }
        return removed;
    }

    /** Unlinks a gate from its DHD so the DHD can be claimed by another gate. */
    public synchronized void unlinkGate(@Nonnull String gateName) {
        Dhd d = dhdOf(gateName);
        if (d != null) {
            // The DHD record is kept with an empty gate name, which makes it eligible for
            // linkFreeDhdTo and for the repair path when it is next used.
            d.setGateName("");
            save();
        }
    }

    /**
     * Binds the nearest free (unlinked) DHD within radius to a gate. Returns the DHD bound to
     * the gate, or null if none was found.
     */
    public synchronized Dhd linkFreeDhdTo(@Nonnull Gate gate, double radius) {
        Vector3d gp = gate.getTransform().getPosition();
        Dhd best = null;
        double bestDist = Double.MAX_VALUE;
        for (Dhd d : dhds.values()) {
            // Only DHDs in the gate's world that have a position and no gate qualify; the nearest
            // one within the radius, boundary included, wins.
            if (!d.getWorld().equals(gate.getWorld()) || d.getTransform() == null || !d.getGateName().isEmpty()) {
                continue;
            }
            double dist = d.getTransform().getPosition().distance(gp);
            if (dist <= radius && dist < bestDist) {
                bestDist = dist;
                best = d;
            }
        }
        if (best != null) {
            best.setGateName(gate.getName());
            save();
        }
        return best;
    }

    /** Binds an unbound DHD to the nearest free gate nearby (repair a one-sided unlink). */
    public synchronized Gate linkToNearestFreeGate(@Nonnull Dhd dhd, double radius) {
        if (dhd.getTransform() == null) {
            return null;
        }
        Vector3d pos = dhd.getTransform().getPosition();
        Gate best = null;
        double bestDist = Double.MAX_VALUE;
        for (Gate g : gates.all()) {
            // A gate is skipped if it is in another world, has no transform, or already has a DHD
            // according to dhdOf.
            if (!g.getWorld().equals(dhd.getWorld()) || g.getTransform() == null || dhdOf(g.getName()) != null) {
                continue;
            }
            double dist = g.getTransform().getPosition().distance(pos);
            if (dist <= radius && dist < bestDist) {
                bestDist = dist;
                best = g;
            }
        }
        if (best != null) {
            dhd.setGateName(best.getName());
            save();
        }
        return best;
    }

    /** Re-points whatever DHD holds oldName to newName, so renaming a gate keeps its DHD paired. */
    public synchronized void renameGate(@Nonnull String oldName, @Nonnull String newName) {
        // Only the first DHD holding oldName is re-pointed; if none holds it, nothing is saved.
        Dhd d = dhdOf(oldName);
        if (d != null) {
            d.setGateName(newName);
            save();
        }
    }

    /** Loads dhds.json into the registry, replacing all current entries. */
    public void load() {
        Path path = Universe.get().getPath().resolve("dhds.json");
        if (!Files.exists(path)) {
            logger.at(Level.INFO).log("Loaded 0 dhds (no dhds.json found)");
            return;
        }

        // join blocks the calling thread until the file has been read.
        BsonDocument document = BsonUtil.readDocument(path).join();
        // A null document leaves the current entries untouched.
        if (document == null) {
            return;
        }

        BsonArray array = document.getArray("Dhds");
        // Clearing before the puts makes load replace entries rather than merge them; ids are
        // re-keyed through key().
        dhds.clear();
        for (Dhd d : Dhd.ARRAY_CODEC.decode(array)) {
            dhds.put(key(d.getId()), d);
        }
        logger.at(Level.INFO).log("Loaded %d dhds", array.size());
    }

    /** Saves the registry asynchronously through the storage manager; failures are logged. */
    public void save() {
        final Path path = Universe.get().getPath().resolve("dhds.json");
        // The snapshot is taken inside the supplier, so it reflects the map when the storage
        // manager runs it. Each save writes the whole map.
        Universe.get().getStorageManager().doSave(path, () -> {
            Dhd[] array = dhds.values().toArray(Dhd[]::new);
            BsonDocument doc = new BsonDocument("Dhds", Dhd.ARRAY_CODEC.encode(array));
            return BsonUtil.writeDocument(path, doc);
        }).exceptionally(e -> {
            logger.at(Level.SEVERE).withCause(e).log("Failed to save dhds");
            return null;
        });
    }
}
