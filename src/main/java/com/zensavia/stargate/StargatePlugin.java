/*
 * Plugin entry point that holds the shared singletons. The constructor registers the typed config.
 * setup() sanitizes and saves that config, builds the gate registry, the connection manager and
 * the DHD registry, and wires event listeners, commands, the DHD UI page, the passage interaction
 * codec and the ECS systems. The registries load their data only on AllWorldsLoadedEvent; the
 * static getters return null before setup() and unloaded objects until that event fires. Every
 * static accessor depends on the constructor having set instance and config.
 */
package com.zensavia.stargate;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.hypixel.hytale.server.core.util.Config;
import com.zensavia.stargate.commands.StargateCommand;
import com.zensavia.stargate.config.StargateConfig;
import com.zensavia.stargate.gate.ConnectionManager;
import com.zensavia.stargate.gate.DhdBreakSystem;
import com.zensavia.stargate.gate.DhdPageSupplier;
import com.zensavia.stargate.gate.DhdPlaceSystem;
import com.zensavia.stargate.gate.DhdRegistry;
import com.zensavia.stargate.gate.GateBreakSystem;
import com.zensavia.stargate.gate.GateMarkerProvider;
import com.zensavia.stargate.gate.GateNpcPassageSystem;
import com.zensavia.stargate.gate.GatePassageSystem;
import com.zensavia.stargate.gate.GatePlaceSystem;
import com.zensavia.stargate.gate.GateStartupReset;
import com.zensavia.stargate.gate.GateVehiclePassageSystem;
import com.zensavia.stargate.gate.StargatePassageInteraction;
import com.zensavia.stargate.gate.StargateRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

public class StargatePlugin extends JavaPlugin {

    /** Config file baseName — kept as a constant so {@link #reloadSettings()} can locate it. */
    private static final String CONFIG_NAME = "stargate_config";

    /**
     * Assigned in the constructor and dereferenced by tasks() and reloadSettings(), so neither may
     * run before the plugin is constructed.
     */
    private static StargatePlugin instance = null;
    private static Config<StargateConfig> config = null;
    /** Hot-reloadable settings — see {@link #reloadSettings()}. */
    private static volatile StargateConfig settings = null;
    /**
     * Created in setup() and null until then, like connections and dhds.
     */
    private static StargateRegistry registry = null;
    private static ConnectionManager connections = null;
    private static DhdRegistry dhds = null;

    public StargatePlugin(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
        // Registers the config under CONFIG_NAME with its codec, so setup() and reloadSettings()
        // both refer to the same file name.
        config = this.withConfig(CONFIG_NAME, StargateConfig.CODEC);
    }

    protected void setup() {
        // Clamp any out-of-range values from a hand-edited config, then
        // persist the config back to disk.
        final var loaded = config.get();
        // sanitize() returns how many fields it clamped. Zero means nothing changed and no warning
        // is logged.
        final int fixed = loaded.sanitize();
        if (fixed > 0) {
            getLogger().at(java.util.logging.Level.WARNING).log(
                "[Stargate] %d config value(s) were out of range and have been clamped", fixed);
        }
        // The sanitized object is published before saving, so settings() and the file written next
        // hold the same values.
        settings = loaded;
        // Writes the clamped values back, so the next start reads in-range data.
        config.save();

        registry = new StargateRegistry(getLogger());
        // ConnectionManager and DhdRegistry both take the gate registry, so it must be constructed
        // first.
        connections = new ConnectionManager(registry);
        dhds = new DhdRegistry(registry, getLogger());

        // Worlds added after startup get the map marker provider under the key "stargates".
        getEventRegistry().registerGlobal(AddWorldEvent.class, event -> {
            event.getWorld().getWorldMapManager().addMarkerProvider("stargates", GateMarkerProvider.INSTANCE);
        });

        // Load the registries once every world has loaded.
        getEventRegistry().registerGlobal(AllWorldsLoadedEvent.class, event -> {
            // Gates load before DHDs, and the startup reset runs only after both are loaded.
            registry.load();
            dhds.load();
            GateStartupReset.start(registry, connections);
            // Also attaches the marker provider, under the same key, to every world that exists
            // when this event fires.
            Universe.get().getWorlds().values().forEach(w -> w.getWorldMapManager().addMarkerProvider("stargates", GateMarkerProvider.INSTANCE));
        });

        getCommandRegistry().registerCommand(new StargateCommand());

        // Custom-UI page supplier for the DHD.
        OpenCustomUIInteraction.registerCustomPageSupplier(this, DhdPageSupplier.class, DhdPageSupplier.PAGE_ID, new DhdPageSupplier());

        // ECS systems
        getEntityStoreRegistry().registerSystem(new DhdPlaceSystem());
        getEntityStoreRegistry().registerSystem(new DhdBreakSystem());

        // Custom Interaction type for passing through a gate.
        getCodecRegistry(Interaction.CODEC).register(
                "StargatePassage", StargatePassageInteraction.class, StargatePassageInteraction.CODEC);

        // Multi-block gate ECS systems
        getEntityStoreRegistry().registerSystem(new GatePlaceSystem());
        getEntityStoreRegistry().registerSystem(new GateBreakSystem());
        getEntityStoreRegistry().registerSystem(new GatePassageSystem());
        getEntityStoreRegistry().registerSystem(new GateNpcPassageSystem());
        getEntityStoreRegistry().registerSystem(new GateVehiclePassageSystem());
    }

    /**
     * Re-reads {@code stargate_config.json} from the data directory, decodes
     * it, clamps out-of-range values, and swaps the live {@link #settings()}
     * snapshot.
     *
     * <p>Returns the number of clamped fields. Throws if the file is missing
     * or unreadable; the caller decides how to surface that.
     */
    public static int reloadSettings() throws Exception {
        // The path is rebuilt from the data directory and CONFIG_NAME, matching the name given to
        // withConfig in the constructor.
        final Path path = instance.getDataDirectory().resolve(CONFIG_NAME + ".json");
        if (!Files.exists(path)) {
            throw new java.io.FileNotFoundException(path.toString());
        }
        // join() blocks the calling thread until the asynchronous read finishes.
        final BsonDocument document = BsonUtil.readDocument(path).join();
        if (document == null) {
            throw new IllegalStateException("empty or unreadable file: " + path);
        }
        // The new config is decoded and sanitized before it is assigned, so readers never see
        // unclamped values. Unlike setup(), this path never saves the result back to disk.
        final StargateConfig fresh = StargateConfig.CODEC.decode(document);
        final int fixed = fresh.sanitize();
        settings = fresh;
        return fixed;
    }

    public static TaskRegistry tasks() {
        return instance.getTaskRegistry();
    }

    /**
     * Returns the live settings snapshot. The underlying value can be
     * replaced by {@link #reloadSettings()} at any time. Falls back to the
     * loaded {@link Config} before {@link #setup()} has set the snapshot.
     */
    public static StargateConfig settings() {
        final var s = settings;
        // Copying the volatile field into a local makes the null check and the returned value
        // refer to the same snapshot.
        return s != null ? s : config.get();
    }

    public static Config<StargateConfig> getConfig() {
        return config;
    }

    public static StargateRegistry getRegistry() {
        return registry;
    }

    public static ConnectionManager getConnections() {
        return connections;
    }

    public static DhdRegistry getDhds() {
        return dhds;
    }
}
