/*
 * Keeps the server's gates in a concurrent map keyed by lower-cased name and persists them to
 * stargates.json in the universe folder. Changes go through add, rename and remove, and each of
 * these saves the whole set and then runs the registered listeners. load replaces the map from
 * disk without saving or notifying. Lookups from typed input strip quotes and retry underscores as
 * spaces.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.joml.Vector3d;

/**
 * Registre des portes en mémoire, sauvegardé dans {@code stargates.json} dans le dossier de
 * l'univers. Les écritures passent par {@link Universe#getStorageManager()}.
 */
public class StargateRegistry {
    /** Portes indexées par nom en minuscules. */
    private final Map<String, Gate> gates;
    private final HytaleLogger logger;

    public StargateRegistry(@Nonnull HytaleLogger logger) {
        // A ConcurrentHashMap lets readers iterate while commands add or remove gates.
        this.gates = new ConcurrentHashMap<>();
        this.logger = logger;
    }

    /** Clé de la table : le nom en minuscules. */
    private static String key(String name) {
        // Locale.ROOT keeps the case folding independent of the server locale, so "Earth", "EARTH"
        // and "earth" share one key.
        return name.toLowerCase(Locale.ROOT);
    }

    /** Callbacks invoqués quand l'ensemble des portes change (ajout, suppression, renommage). */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();


    /** Enregistre un callback invoqué à chaque changement de l'ensemble des portes. */
    public void addListener(@Nonnull Runnable listener) {
        this.listeners.add(listener);
    }

    /** Retire un callback précédemment enregistré via {@link #addListener(Runnable)}. */
    public void removeListener(@Nonnull Runnable listener) {
        this.listeners.remove(listener);
    }

    private void notifyListeners() {
        // Iteration runs over a copy-on-write snapshot, so a listener may register or remove
        // listeners while being notified. A listener that throws is logged and skipped, so the
        // others still run and the change still succeeds.
        for (Runnable l : this.listeners) {
            try {
                l.run();
            } catch (Throwable t) {
                this.logger.at(Level.WARNING).withCause(t).log("Stargate listener failed");
            }
        }
    }

    /** Une vue, pas une copie: l'appelant ne doit pas muter ce qu'il reçoit. */
    public Collection<Gate> all() {
        return this.gates.values();
    }

    public Gate get(String name) {
        // A case-insensitive exact lookup; unlike find, it does no quote stripping and no
        // underscore retry.
        return this.gates.get(key(name));
    }

    /**
     * Retrouve une porte à partir de ce que l'appelant a tapé, guillemets retirés
     * ({@code "Stargate_Earth"} ou {@code "Stargate Earth"}) — si le nom exact est introuvable,
     * les soulignés sont essayés comme des espaces.
     *
     * @return la porte, ou {@code null} si elle n'existe pas
     */
    public Gate find(String input) {
        if (input == null) {
            return null;
        }
        
        String s = unquote(input);
        Gate g = this.gates.get(key(s));
        // The underscore retry only runs when the exact name misses: "Stargate_Earth" is tried
        // first, then "Stargate Earth".
        if (g == null && s.indexOf('_') >= 0) {
            g = this.gates.get(key(s.replace('_', ' ')));
        }
        
        return g;
    }

    /**
     * Retire les espaces de bord et une paire de guillemets droits entourant un nom venu d'une
     * ligne de commande ; {@code null} donne une chaîne vide.
     */
    public static String unquote(String input) {
        String s = (input == null) ? "" : input.trim();
        // Only a matching pair is removed, so a lone quote character or a string quoted at one end
        // stays as it is; for example, "  \"Earth\"  " gives "Earth".
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }


    /** Comptage des portes appartenant au joueur {@code uuid} ou nommé {@code username}. */
    public int countOwnedBy(UUID uuid, String username) {
        int n = 0;
        for (Gate g : this.gates.values()) {
            // Ownership matching is delegated to each gate.
            if (g.isOwnedBy(uuid, username)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Résultat d'un ajout de porte : {@code OK} si elle a été enregistrée, sinon la raison du
     * rejet pour que la commande puisse le dire.
     */
    public enum AddResult { OK, NAME_TAKEN, TOO_CLOSE, SAME_CHUNK }

    /**
     * Accepte une porte si son nom est libre, si aucune autre du même monde ne se trouve à moins
     * de {@code minDistance} blocs et, avec {@code oneGatePerChunk}, si aucune autre n'occupe le
     * même chunk (32 blocs). En cas de succès, sauvegarde et avertit les listeners.
     *
     * <p>{@code synchronized} : les contrôles et l'ajout ne doivent pas s'entrelacer pour deux
     * commandes simultanées.
     */
    public synchronized AddResult add(@Nonnull Gate gate, double minDistance, boolean oneGatePerChunk) {
        // Uniqueness is checked on the lower-cased key, so "Earth" is rejected when "earth"
        // exists.
        if (this.gates.containsKey(key(gate.getName()))) {
            return AddResult.NAME_TAKEN;
        }
        
        Vector3d pos = gate.getTransform().getPosition();
        // Chunk columns are 32 blocks wide, and flooring keeps negative coordinates correct: x -5
        // gives chunk -1, and x 40 gives chunk 1.
        int chunkX = (int) Math.floor(pos.x / 32.0);
        int chunkZ = (int) Math.floor(pos.z / 32.0);

        for (Gate other : this.gates.values()) {
            // Gates in other worlds never block placement.
            if (!other.getWorld().equals(gate.getWorld())) continue;

            Vector3d otherPos = other.getTransform().getPosition();
            // For each same-world gate the chunk rule is tested before the distance rule, so the
            // first conflicting gate decides which reason is reported.
            if (oneGatePerChunk && (int) Math.floor(otherPos.x / 32.0) == chunkX && (int) Math.floor(otherPos.z / 32.0) == chunkZ) {
                return AddResult.SAME_CHUNK;
            }
            
            if (otherPos.distance(pos) < minDistance) {
                return AddResult.TOO_CLOSE;
            }
        }
        
        // Saving and notifying happen only after the gate is in the map, so both the written file
        // and the listeners see it.
        this.gates.put(key(gate.getName()), gate);
        save();
        notifyListeners();
        return AddResult.OK;
    }


    public synchronized boolean remove(@Nonnull String name) {
        // Removal is also case-insensitive; a missing name returns false without saving or
        // notifying.
        boolean removed = this.gates.remove(key(name)) != null;
        if (removed) {
            save();
            notifyListeners();
        }
        return removed;
    }

    /**
     * Charge les portes depuis {@code stargates.json}, en remplaçant celles en mémoire. Sans
     * fichier, journalise {@code "Loaded 0 stargates"} et ne change rien. La lecture est
     * attendue ({@code .join()}) sur le thread appelant.
     */
    public void load() {
        Path path = Universe.get().getPath().resolve("stargates.json");
        if (!Files.exists(path)) {
            this.logger.at(Level.INFO).log("Loaded 0 stargates (no stargates.json found)");
            return;
        } 

        // join blocks the calling thread until the read completes.
        BsonDocument document = BsonUtil.readDocument(path).join();
        // A null document leaves the gates currently in memory untouched.
        if (document == null) {
            return;
        }
        
        BsonArray array = document.getArray("Gates");
        // The map is cleared only once a document has been read. Gates whose names differ only by
        // case collapse into one entry, with the later one winning, while the log counts array
        // entries.
        this.gates.clear();

        for (Gate gate : Gate.ARRAY_CODEC.decode(array)) {
            this.gates.put(key(gate.getName()), gate);
        }
        
        this.logger.at(Level.INFO).log("Loaded %d stargates", array.size());
    }

    /**
     * Écriture fire-and-forget via le gestionnaire de stockage de l'univers ; le document est
     * construit à partir des portes présentes au moment de l'écriture. Un échec est journalisé.
     */
    public void save() {
        Path path = Universe.get().getPath().resolve("stargates.json");
        // The supplier builds the document when the storage manager runs it, so it reflects the
        // map at that moment rather than at the call.
        Universe.get().getStorageManager().doSave(path, () -> {
            Gate[] array = this.gates.values().toArray(Gate[]::new);
            BsonDocument document = new BsonDocument("Gates", Gate.ARRAY_CODEC.encode(array));
            return BsonUtil.writeDocument(path, document);
        }).exceptionally(e -> {
            // Failures are only logged; the caller is not told.
            this.logger.at(Level.SEVERE).withCause(e).log("Failed to save stargates");
            return null;
        });
    }

    /** Résultat d'un renommage : {@code OK}, porte absente, ou nom déjà pris. */
    public enum RenameResult { OK, NOT_FOUND, NAME_TAKEN }

    /**
     * Renomme la porte {@code oldName} en {@code newName}, sur la même {@link Gate} (la
     * table est indexée par nom). Sauvegarde et avertit les listeners en cas de succès.
     */
    public synchronized RenameResult rename(@Nonnull String oldName, @Nonnull String newName) {
        Gate g = this.gates.get(key(oldName));
        if (g == null) {
            return RenameResult.NOT_FOUND;
        }
        
        // Renaming to the same key is allowed, as in a case-only change from "earth" to "Earth",
        // and just updates the stored name.
        if (!key(oldName).equals(key(newName)) && this.gates.containsKey(key(newName))) {
            return RenameResult.NAME_TAKEN;
        }

        // Remove, rename, then reinsert, so the entry ends up under the key of its new name.
        this.gates.remove(key(oldName));
        g.setName(newName);
        this.gates.put(key(newName), g);
        save();
        notifyListeners();
        return RenameResult.OK;
    }
}
